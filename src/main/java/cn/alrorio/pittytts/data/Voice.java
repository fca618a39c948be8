/*
 * Stores one imported voice as public fields; voiceName and license return the first and second
 * newline-separated fields of param, or an empty string when param is null or the field is absent.
 */
package cn.alrorio.pittytts.data;

public class Voice {
    /**
     * 按换行分隔的参数：
     * 第一个字段：语音名
     * 第二个字段：许可证
     */
    public String param;
    public String name;
    public String code;
    public String group;      // microsoft | bdetts | vocalizer | iss
    public String locale;     // 形如 zh-CN，没有则从 code 推断
    public int gender;        // 0=女 1=男
    public String avatar;

    public String voiceName() {
        String[] p = splitParam();
        return p.length > 0 ? p[0] : "";
    }

    public String license() {
        String[] p = splitParam();
        return p.length > 1 ? p[1] : "";
    }

    private String[] splitParam() {
        // Limit -1 keeps empty trailing fields, so "a\n" splits into two elements and license
        // returns an empty second field.
        return param == null ? new String[0] : param.split("\n", -1);
    }
}
