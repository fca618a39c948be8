/*
 * Tests VoiceImporter on zips built in memory and unpacked into a temporary folder. The cases
 * cover the YAML config with groups as keys or as a flat list, two JSON shapes, XML with values in
 * attributes or child elements, rejection of zip slip, of packs without a known config and of
 * bytes that are not a zip, and an export that imports back with every field and nested file
 * intact. Entries that lack a code or name a group the importer does not know must be dropped,
 * which the expected list sizes check.
 */
package cn.alrorio.pittytts.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VoiceImporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip of name, content, name, content, ... */
    public static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private List<Voice> importZip(byte[] zip) throws IOException {
        return VoiceImporter.importZip(new ByteArrayInputStream(zip), tmp.getRoot());
    }

    @Test
    public void importsConfigYamlInBothLayouts() throws IOException {
        // Grouped layout: the msctts key must map to group "microsoft", the unknown group must be
        // dropped, and the locale is expected as zh-CN although the entry has no locale field.
        List<Voice> byGroup = importZip(zip(
                "config.yaml", "msctts:\n- code: zh-CN-XiaoxiaoNeural\n  name: 晓晓\n  gender: !!int 0\n"
                        + "  param: \"Xiaoxiao\\nkey\"\nunknown:\n- code: x\n",
                "microsoft/zh-CN-XiaoxiaoNeural/model.bin", "model"));
        assertEquals(1, byGroup.size());
        Voice v = byGroup.get(0);
        assertEquals("microsoft", v.group);
        assertEquals("zh-CN", v.locale);
        // The param is split at the newline into voice name and license.
        assertEquals("Xiaoxiao", v.voiceName());
        assertEquals("key", v.license());
        assertTrue(new File(tmp.getRoot(), "microsoft/zh-CN-XiaoxiaoNeural/model.bin").isFile());

        // Flat layout: the group is lower-cased, the "other" group and the entry without a code
        // are dropped, and this entry keeps a null locale.
        List<Voice> flat = importZip(zip("config.yml",
                "- group: BDETTS\n  code: yue-HK-a\n  gender: 1\n- group: other\n  code: y\n- name: no code\n  group: microsoft\n"));
        assertEquals(1, flat.size());
        assertEquals("bdetts", flat.get(0).group);
        assertNull(flat.get(0).locale);
        assertEquals(1, flat.get(0).gender);
    }

    @Test
    public void importsBdottsJsonVoicesAndVoiceList() throws IOException {
        // JSON voices list: mVoiceName becomes the code, mVoiceModel the name, mSampleRate the
        // param, "Female" gender 0 and the group "vocalizer"; the entry with an empty name and the
        // bare number are skipped.
        List<Voice> voices = importZip(zip("bdotts.json",
                "{\"voices\":[{\"mVoiceName\":\"tian\",\"mLanguage\":\"zh-CN\",\"mVoiceModel\":\"Tian\","
                        + "\"mSampleRate\":22050,\"mVoiceType\":\"Female\"},{\"name\":\"\"}, 3]}"));
        assertEquals(1, voices.size());
        assertEquals("tian", voices.get(0).code);
        assertEquals("Tian", voices.get(0).name);
        assertEquals("22050", voices.get(0).param);
        assertEquals(0, voices.get(0).gender);
        assertEquals("vocalizer", voices.get(0).group);

        // The voiceList shape: voiceName is the name, language the locale, and "male" maps to
        // gender 1.
        List<Voice> list = importZip(zip("bdotts.json",
                "{\"voiceList\":[{\"voiceName\":\"tom\",\"language\":\"en-US\",\"gender\":\"male\"}]}"));
        assertEquals("tom", list.get(0).name);
        assertEquals("en-US", list.get(0).locale);
        assertEquals(1, list.get(0).gender);
    }

    @Test
    public void importsIssTtsXmlFromAttributesAndChildren() throws IOException {
        // The first voice uses attributes, the second child elements with a capitalised Code tag,
        // and the third has no code and is dropped; the second has no name, so its code is used as
        // the name.
        List<Voice> voices = importZip(zip("iss_tts.xml",
                "<voices><voice id=\"xiaoyan\" name=\"小燕\" lang=\"zh-CN\" gender=\"female\" sampleRate=\"16000\"/>"
                        + "<voice><Code>john</Code><language>en-US</language><gender>male</gender></voice>"
                        + "<voice lang=\"fr\"/></voices>"));
        assertEquals(2, voices.size());
        assertEquals("xiaoyan", voices.get(0).code);
        assertEquals("小燕", voices.get(0).name);
        assertEquals("16000", voices.get(0).param);
        assertEquals("iss", voices.get(0).group);
        assertEquals("john", voices.get(1).code);
        assertEquals("john", voices.get(1).name);
        assertEquals("en-US", voices.get(1).locale);
        assertEquals(1, voices.get(1).gender);
    }

    @Test
    public void rejectsZipSlipAndUnknownPacks() throws IOException {
        // An entry name leading out of the target folder must fail with a message mentioning zip
        // slip, and nothing may be written next to the folder.
        IOException slip = assertThrows(IOException.class,
                () -> importZip(zip("config.yaml", "microsoft: []", "../evil.txt", "x")));
        assertTrue(slip.getMessage().contains("zip slip"));
        assertFalse(new File(tmp.getRoot().getParentFile(), "evil.txt").exists());
        assertThrows(VoiceImporter.InvalidZipException.class, () -> importZip(zip("readme.txt", "hi")));
        // Bytes that are no zip at all are reported as an invalid pack, not as a plain
        // IOException.
        assertThrows(VoiceImporter.InvalidZipException.class, () -> importZip("not a zip".getBytes()));
    }

    @Test
    public void exportedZipImportsBackWithFieldsAndFiles() throws IOException {
        File data = tmp.newFolder("data");
        File model = new File(data, "microsoft/zh-CN-XiaoxiaoNeural/sub/model.bin");
        assertTrue(model.getParentFile().mkdirs());
        Files.write(model.toPath(), new byte[]{1, 2, 3});
        Voice v = new Voice();
        v.code = "zh-CN-XiaoxiaoNeural";
        // Quotes, a colon, a newline and a backslash are in name and param so the exported config
        // has to escape them to read back equal.
        v.name = "晓晓: \"甜美\"";
        v.group = "microsoft";
        v.locale = "zh-CN";
        v.gender = 1;
        v.param = "Microsoft Server Speech (zh-CN, XiaoxiaoNeural)\nlicence\\text";
        v.avatar = "a.png";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        VoiceImporter.exportZip(List.of(v), data, out);

        File again = tmp.newFolder("again");
        List<Voice> back = VoiceImporter.importZip(new ByteArrayInputStream(out.toByteArray()), again);
        assertEquals(1, back.size());
        Voice b = back.get(0);
        assertEquals(v.code, b.code);
        assertEquals(v.name, b.name);
        assertEquals(v.locale, b.locale);
        assertEquals(v.gender, b.gender);
        assertEquals(v.param, b.param);
        assertEquals(v.avatar, b.avatar);
        // The model sits in a subfolder, so the export must keep nested paths below the voice
        // folder.
        assertArrayEquals(new byte[]{1, 2, 3},
                Files.readAllBytes(new File(again, "microsoft/zh-CN-XiaoxiaoNeural/sub/model.bin").toPath()));
    }
}
