/*
 * Checks that VoiceStore.upsert replaces a voice with the same code at its old position and
 * appends new codes at the end, so "a" stays first with name A2 and "c" ends up third. It also
 * checks that deleting another voice keeps the active one, deleting the active voice clears the
 * active code, and adding that code back does not make it active again.
 */
package cn.alrorio.pittytts.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceStoreTest {
    private static Voice voice(String code, String name) {
        Voice v = new Voice();
        v.code = code;
        v.name = name;
        return v;
    }

    @Test
    public void upsertReplacesInPlaceAndDeleteClearsTheActiveCode() {
        VoiceStore store = new VoiceStore(RuntimeEnvironment.getApplication());
        store.upsert(List.of(voice("a", "A"), voice("b", "B")));
        store.upsert(List.of(voice("c", "C"), voice("a", "A2")));
        List<Voice> all = store.listVoices();
        assertEquals(3, all.size());
        assertEquals("A2", all.get(0).name);
        assertEquals("c", all.get(2).code);

        store.setActiveCode("b");
        assertEquals("B", store.activeVoice().name);
        store.delete("a");
        assertEquals("B", store.activeVoice().name);
        store.delete("b");
        assertNull(store.activeVoice());
        store.upsert(List.of(voice("b", "B")));
        assertNull(store.activeVoice());
    }
}
