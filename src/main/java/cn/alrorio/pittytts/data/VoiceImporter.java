/*
 * Imports voice packages from a zip stream and exports voices back into a zip. importZip buffers
 * the whole stream in memory, hands one copy to detectPackageType, which picks the format from the
 * first root entry named config.yaml, config.yml, bdotts.json or iss_tts.xml, and hands another
 * copy to extractZip, which writes every entry under destDir. The YAML, JSON or XML parser for
 * that format then reads the extracted config and maps each record to a Voice, skipping records
 * without a code. exportZip writes one microsoft YAML config followed by each voice's files from
 * dataDir, in the layout parseConfig reads back.
 */
package cn.alrorio.pittytts.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * 读取 voice zip（config.yaml / bdotts.json / iss_tts.xml），解压到 destDir，并返回解析后的 Voice 列表。
 */
public class VoiceImporter {

    /**
     * 解压给定的 inputStream（zip 流）到 destDir。
     * 流程：读取全部 zip -> 校验路径 -> 解压 -> 定位 config 文件。
     */
    private static ZipExtractionResult extractZip(InputStream in, File destDir) throws IOException {
        // Creating destDir first makes the import fail before any input is read if the directory
        // cannot be made.
        if (!destDir.exists()) {
            if (!destDir.mkdirs()) {
                throw new IOException("create dest failed: " + destDir);
            }
        }

        File configFile = null;
        byte[] buf = new byte[8192];

        // 首先将全部输入读入内存
        ByteArrayOutputStream zipBaos = new ByteArrayOutputStream();
        byte[] readBuf = new byte[8192];
        int read;
        // The loop ends at end of stream; the whole archive is held in memory, so memory use grows
        // with the zip size.
        while ((read = in.read(readBuf)) > 0) {
            zipBaos.write(readBuf, 0, read);
        }
        byte[] zipBytes = zipBaos.toByteArray();

        // The canonical form resolves .. segments and symbolic links, so the containment check
        // below compares real paths.
        String destPath = destDir.getCanonicalPath();

        // 现在解压
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                String name = e.getName();
                // A root config name is matched ignoring case, as in detectPackageType, and written
                // in lowercase, where the parsers look for it.
                if (name.toLowerCase().matches("config\\.ya?ml|bdotts\\.json|iss_tts\\.xml")) {
                    name = name.toLowerCase();
                }
                // Entry names are joined to destDir as relative paths, so a name such as ../x
                // resolves outside destDir and is caught by the check below.
                File out = new File(destDir, name);
                String entryCanonical = out.getCanonicalPath();
                // 目标必须位于 destDir 内部
                if (!entryCanonical.equals(destPath) && !entryCanonical.startsWith(destPath + File.separator)) {
                    throw new IOException("zip slip detected: " + name);
                }

                // A directory entry first removes a plain file that occupies the same path, then
                // creates the directory with any missing parents.
                if (e.isDirectory()) {
                    if (out.exists() && !out.isDirectory()) {
                        out.delete();
                    }
                    out.mkdirs();
                    continue;
                }

                // 仅为文件的父级创建目录
                File parent = out.getParentFile();
                // Parents are created here because a zip may list files without any directory
                // entries; a plain file sitting at the parent path is removed first.
                if (parent != null) {
                    if (parent.exists() && !parent.isDirectory()) {
                        parent.delete();
                    }
                    parent.mkdirs();
                }

                // 处理已存在的目标
                if (out.exists()) {
                    // An existing directory at the target is removed with all its content; an
                    // existing file must be deletable or the whole extraction stops.
                    if (out.isDirectory()) {
                        deleteRecursive(out);
                    } else if (!out.delete()) {
                        throw new IOException("cannot overwrite " + name);
                    }
                }

                // 写入文件内容
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    int n;
                    // zis.read returns only the current entry's data and stops at the entry
                    // boundary, so this loop copies exactly one entry.
                    while ((n = zis.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                    }
                } catch (IOException ex) {
                    // The wrapper keeps the entry name in the message and the original exception
                    // as its cause.
                    throw new IOException("write failed at " + name + ": " + ex.getMessage(), ex);
                }

                // Only root-level names match. A nested config is extracted but not recorded. A
                // later entry with the same name replaces the earlier one.
                if ("config.yaml".equals(name) || "config.yml".equals(name)) {
                    configFile = out;
                }
            }
        }

        // configFile stays null when no root config.yaml or config.yml was written; importZip
        // turns that into InvalidZipException for YAML packages.
        return new ZipExtractionResult(configFile, zipBytes);
    }

    /**
     * 检测 zip 包类型（YAML vs BDOTTS JSON vs ISS_tts XML），以首个匹配的 entry 为准。
     */
    public static PackageType detectPackageType(InputStream in, File destDir) throws IOException {
        // 首先将输入读入内存
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) > 0) {
            baos.write(buf, 0, read);
        }
        byte[] zipBytes = baos.toByteArray();

        // Only entry names are inspected, lowercased and compared exactly, so a nested path such
        // as dir/config.yaml does not count.
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                String name = e.getName().toLowerCase();
                if (name.equals("config.yaml") || name.equals("config.yml")) {
                    return PackageType.YAML;
                } else if (name.equals("bdotts.json")) {
                    return PackageType.VOCALIZER;
                } else if (name.equals("iss_tts.xml")) {
                    return PackageType.ISSTTS;
                }
            }
        }

        // Reached when the stream has no entries or none of them has one of the three root config
        // names.
        return PackageType.UNKNOWN;
    }

    /**
     * Returns the voices parsed from the package; all entries are extracted into destDir before
     * parsing, so files stay there even when parsing then throws.
     */
    public static List<Voice> importZip(InputStream in, File destDir) throws IOException {
        // 将 zip 读入内存以支持检测和解压
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) > 0) {
            baos.write(buf, 0, read);
        }
        // Buffering once lets detection and extraction each read the archive from its own
        // ByteArrayInputStream.
        byte[] zipBytes = baos.toByteArray();

        // 检测包类型
        PackageType type = detectPackageType(new ByteArrayInputStream(zipBytes), destDir);

        // 解压到 destDir
        ZipExtractionResult result = extractZip(new ByteArrayInputStream(zipBytes), destDir);

        switch (type) {
            case YAML:
                // 在 destDir 中找到的 config.yaml
                if (result.configFile == null || !result.configFile.exists()) {
                    throw new InvalidZipException("missing config.yaml");
                }
                return parseConfig(result.configFile);

            case VOCALIZER:
                // bdotts.json 现在在 destDir 中
                return parseVocalizerConfig(destDir);

            case ISSTTS:
                // iss_tts.xml 现在在 destDir 中
                return parseIssTTSConfig(destDir);

            // UNKNOWN lands here, after extraction has already written the zip's files to destDir.
            default:
                throw new InvalidZipException("unsupported package type");
        }
    }

    /**
     * Tells which root config file decides how a package is parsed; UNKNOWN means none of the
     * three names was found.
     */
    public enum PackageType {
        YAML,      // config.yaml
        VOCALIZER, // bdotts.json
        ISSTTS,    // iss_tts.xml
        UNKNOWN
    }

    /**
     * 解析 Vocalizer (bdotts.json) 格式
     */
    private static List<Voice> parseVocalizerConfig(File destDir) throws IOException {
        // extractZip writes root config names in lowercase, so this lowercase name also finds an
        // entry stored as BDOTTS.JSON.
        File jsonFile = new File(destDir, "bdotts.json");
        if (!jsonFile.exists()) {
            throw new InvalidZipException("missing bdotts.json");
        }

        try {
            String content = new String(Files.readAllBytes(jsonFile.toPath()), StandardCharsets.UTF_8);
            Gson gson = new Gson();
            // Content that is not a JSON object makes this throw, and an empty file yields null,
            // whose use below throws; the catch turns both into an IOException.
            JsonObject root = gson.fromJson(content, JsonObject.class);

            List<Voice> out = new ArrayList<>();
            // voices is used over voiceList when both keys exist; a root with neither, or with a
            // non-array value, yields an empty list rather than an error.
            if (root.has("voices")) {
                JsonElement voicesElem = root.get("voices");
                if (voicesElem.isJsonArray()) {
                    JsonArray voices = voicesElem.getAsJsonArray();
                    for (JsonElement elem : voices) {
                        // Array elements that are not JSON objects are skipped without error.
                        if (elem.isJsonObject()) {
                            Voice v = parseVocalizerVoice(elem.getAsJsonObject());
                            if (v != null) out.add(v);
                        }
                    }
                }
            } else if (root.has("voiceList")) {
                // 另一种 Vocalizer 格式
                JsonElement voicesElem = root.get("voiceList");
                if (voicesElem.isJsonArray()) {
                    JsonArray voices = voicesElem.getAsJsonArray();
                    for (JsonElement elem : voices) {
                        if (elem.isJsonObject()) {
                            Voice v = parseVocalizerVoice(elem.getAsJsonObject());
                            if (v != null) out.add(v);
                        }
                    }
                }
            }
            return out;
        } catch (Exception e) {
            throw new IOException("failed to parse bdotts.json: " + e.getMessage(), e);
        }
    }

    /**
     * Each field takes the first key present in its fallback chain, trying the m-prefixed key
     * first; returns null when the chosen code key holds an empty value or no code key exists.
     */
    private static Voice parseVocalizerVoice(JsonObject obj) {
        Voice v = new Voice();
        v.group = "vocalizer";

        // 尝试提取 voice code/name
        if (obj.has("mVoiceName")) {
            v.code = obj.get("mVoiceName").getAsString();
        } else if (obj.has("voiceName")) {
            v.code = obj.get("voiceName").getAsString();
        } else if (obj.has("name")) {
            v.code = obj.get("name").getAsString();
        }

        if (v.code == null || v.code.isEmpty()) return null;

        // Locale (language)
        if (obj.has("mLanguage")) {
            v.locale = obj.get("mLanguage").getAsString();
        } else if (obj.has("language")) {
            v.locale = obj.get("language").getAsString();
        }

        // 优先使用 voiceModel 作为显示名
        if (obj.has("mVoiceModel")) {
            v.name = obj.get("mVoiceModel").getAsString();
        } else if (obj.has("voiceModel")) {
            v.name = obj.get("voiceModel").getAsString();
        } else if (obj.has("model")) {
            v.name = obj.get("model").getAsString();
        }

        // 如果没有名字，使用 code
        if (v.name == null || v.name.isEmpty()) {
            // Example: an object with only voiceName v1 gets code v1 and display name v1.
            v.name = v.code;
        }

        // 采样率等参数
        if (obj.has("mSampleRate")) {
            // param becomes the decimal text of the sample rate, e.g. 22050 gives the text 22050;
            // a non-integer value throws and fails the whole file.
            v.param = String.valueOf(obj.get("mSampleRate").getAsInt());
        } else if (obj.has("sampleRate")) {
            v.param = String.valueOf(obj.get("sampleRate").getAsInt());
        }

        // 尝试确定性别（如果可用）
        if (obj.has("mVoiceType")) {
            String voiceType = obj.get("mVoiceType").getAsString().toLowerCase();
            // Text containing female, in any case, or 女 maps to 0; anything else, including male,
            // maps to 1. With none of the three keys gender keeps its default 0.
            v.gender = voiceType.contains("female") || voiceType.contains("女") ? 0 : 1;
        } else if (obj.has("gender")) {
            String gender = obj.get("gender").getAsString().toLowerCase();
            v.gender = gender.contains("female") || gender.contains("女") ? 0 : 1;
        } else if (obj.has("voiceType")) {
            String voiceType = obj.get("voiceType").getAsString().toLowerCase();
            v.gender = voiceType.contains("female") || voiceType.contains("女") ? 0 : 1;
        }

        return v;
    }

    /**
     * 解析 ISS TTS (iss_tts.xml) 格式
     */
    private static List<Voice> parseIssTTSConfig(File destDir) throws IOException {
        // The same lowercase naming from extractZip applies here, so a stored ISS_TTS.XML is
        // found.
        File xmlFile = new File(destDir, "iss_tts.xml");
        if (!xmlFile.exists()) {
            throw new InvalidZipException("missing iss_tts.xml");
        }

        try {
            List<Voice> out = new ArrayList<>();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 禁止解析外部实体
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // 部分平台不支持这些特性
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            org.w3c.dom.Document doc = builder.parse(xmlFile);

            // getElementsByTagName searches the whole tree, so voice elements at any depth are
            // collected, in document order.
            NodeList voices = doc.getElementsByTagName("voice");
            for (int i = 0; i < voices.getLength(); i++) {
                Element voiceElem = (Element) voices.item(i);
                Voice v = parseIssTTSVoice(voiceElem);
                if (v != null) out.add(v);
            }
            return out;
        } catch (Exception e) {
            throw new IOException("failed to parse iss_tts.xml: " + e.getMessage(), e);
        }
    }

    private static Voice parseIssTTSVoice(Element voiceElem) {
        Voice v = new Voice();
        v.group = "iss";

        // 从属性或子元素获取 voice code
        String code = getXmlAttr(voiceElem, "id");
        if (code == null || code.isEmpty()) code = getXmlAttr(voiceElem, "code");
        if (code == null || code.isEmpty()) code = getXmlAttr(voiceElem, "name");

        if (code == null || code.isEmpty()) return null;
        v.code = code;

        // 显示名
        String displayName = getXmlAttr(voiceElem, "name");
        // When code itself came from name, display name and code end up with the same text.
        if (displayName == null || displayName.isEmpty()) displayName = code;
        v.name = displayName;

        // Locale (lang/language/locale)
        String locale = getXmlAttr(voiceElem, "lang");
        // Unlike the code chain, only a missing value falls through here; an empty lang attribute
        // gives an empty locale.
        if (locale == null) locale = getXmlAttr(voiceElem, "language");
        if (locale == null) locale = getXmlAttr(voiceElem, "locale");
        v.locale = locale;

        // 性别
        String gender = getXmlAttr(voiceElem, "gender");
        // Without a gender attribute or child element the Voice keeps its default 0.
        if (gender != null) {
            gender = gender.toLowerCase();
            v.gender = gender.contains("female") || gender.contains("女") ? 0 : 1;
        }

        // 采样率/参数
        String sampleRate = getXmlAttr(voiceElem, "sampleRate");
        if (sampleRate != null) {
            // The sample rate text is stored as given, without numeric parsing.
            v.param = sampleRate;
        }

        return v;
    }

    /**
     * 从 XML 元素获取属性或子元素内容
     */
    private static String getXmlAttr(Element elem, String attrName) {
        // 首先尝试属性
        if (elem.hasAttribute(attrName)) {
            // Attributes take precedence over child elements of the same name; attribute names
            // match case-sensitively, child element names ignoring case.
            return elem.getAttribute(attrName);
        }

        // 然后尝试子元素文本
        NodeList children = elem.getChildNodes();
        // Only direct children are checked; the first match wins and its whole text content,
        // including text of nested elements, is returned.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equalsIgnoreCase(attrName)) {
                    return child.getTextContent();
                }
            }
        }

        return null;
    }

    /**
     * Accepts two YAML shapes: a map whose keys are group names holding lists of voice maps, or a
     * list of voice maps each carrying its own group field.
     */
    static List<Voice> parseConfig(File yamlFile) throws IOException {
        // 读取后剥离 ! / !! 形式的标签（例如 gender: !!int 1）再解析。
        String raw = new String(Files.readAllBytes(yamlFile.toPath()), StandardCharsets.UTF_8);
        // Tags like !!int or !a.b are removed, e.g. "gender: !!int 1" becomes "gender:  1" and
        // loads as a plain integer. Quoted values are matched first and kept as they are.
        String sanitized = raw.replaceAll("(\"(?:[^\"\\\\]|\\\\.)*\"|'[^']*')|!{1,2}[\\w.]+", "$1");

        // SafeConstructor builds only standard YAML types and rejects unknown tags such as !a.b,
        // which the step above has already removed.
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        // An empty document loads as null, matches neither branch and yields an empty list.
        Object root = yaml.load(sanitized);
        List<Voice> out = new ArrayList<>();
        if (root instanceof Map) {
            Map<?, ?> rootMap = (Map<?, ?>) root;
            for (Map.Entry<?, ?> entry : rootMap.entrySet()) {
                // Keys are lowercased first, so Microsoft or MSCTTS are accepted; unrecognised
                // keys and non-list values are skipped.
                String key = String.valueOf(entry.getKey()).toLowerCase();
                String group = normalizeGroup(key);
                if (group == null) continue;
                Object val = entry.getValue();
                if (!(val instanceof List)) continue;
                for (Object item : (List<?>) val) {
                    Voice v = itemToVoice(item, group);
                    if (v != null) out.add(v);
                }
            }
        } else if (root instanceof List) {
            for (Object item : (List<?>) root) {
                if (!(item instanceof Map)) continue;
                Map<?, ?> m = (Map<?, ?>) item;
                // Items without a group field, or with one normalizeGroup does not know, are
                // skipped; the group is compared ignoring case.
                String rawGroup = str(m, "group");
                if (rawGroup == null) continue;
                String group = normalizeGroup(rawGroup.toLowerCase());
                if (group == null) continue;
                Voice v = itemToVoice(m, group);
                if (v != null) out.add(v);
            }
        }
        return out;
    }

    /**
     * Values go through str, so a numeric code such as 123 becomes the text 123 rather than being
     * rejected.
     */
    private static Voice itemToVoice(Object item, String group) {
        if (!(item instanceof Map)) return null;
        Map<?, ?> m = (Map<?, ?>) item;
        Voice v = new Voice();
        v.code = str(m, "code");
        v.name = str(m, "name");
        v.group = group;
        v.locale = str(m, "locale");
        v.param = str(m, "param");
        v.avatar = str(m, "avatar");
        Object g = m.get("gender");
        // gender must load as a YAML number; a quoted "1", a missing key or any other type gives
        // 0.
        v.gender = g instanceof Number ? ((Number) g).intValue() : 0;
        if (v.code == null || v.code.isEmpty()) return null;
        // Example: code zh-CN-abc with no locale gets locale zh-CN from inferLocale.
        if (v.locale == null || v.locale.isEmpty()) v.locale = inferLocale(v.code);
        return v;
    }

    /**
     * Only three keys are recognised, with msctts folded into microsoft; any other returns null
     * and the caller skips that entry.
     */
    private static String normalizeGroup(String key) {
        switch (key) {
            case "microsoft":
            case "msctts": return "microsoft";
            case "bdetts": return "bdetts";
            default: return null;
        }
    }

    /**
     * Takes the first two dash-separated parts when both are two characters long: zh-CN-abc gives
     * zh-CN, while cmn-CN-abc or zhCN gives null.
     */
    private static String inferLocale(String code) {
        if (code == null) return null;
        String[] parts = code.split("-");
        if (parts.length >= 2 && parts[0].length() == 2 && parts[1].length() == 2) {
            return parts[0] + "-" + parts[1];
        }
        return null;
    }

    /**
     * Returns null for a missing key or a null YAML value; any other value, including numbers and
     * booleans, becomes its toString text.
     */
    private static String str(Map<?, ?> m, String k) {
        Object v = m.get(k);
        return v == null ? null : v.toString();
    }

    /**
     * 把给定的 voice 列表连同 dataDir/microsoft/<code>/ 下的文件打包成一个 zip 写入 out。
     */
    public static void exportZip(List<Voice> voices, File dataDir, OutputStream out) throws IOException {
        StringBuilder yaml = new StringBuilder();
        yaml.append("microsoft:\n");
        for (Voice v : voices) {
            // code is always written, as an empty quoted string when null; gender is written
            // unquoted so parseConfig reads it back as a number.
            yaml.append("- code: \"").append(escapeYaml(v.code)).append("\"\n");
            if (v.name != null) yaml.append("  name: \"").append(escapeYaml(v.name)).append("\"\n");
            if (v.locale != null) yaml.append("  locale: \"").append(escapeYaml(v.locale)).append("\"\n");
            yaml.append("  gender: ").append(v.gender).append("\n");
            if (v.param != null) yaml.append("  param: \"").append(escapeYaml(v.param)).append("\"\n");
            if (v.avatar != null) yaml.append("  avatar: \"").append(escapeYaml(v.avatar)).append("\"\n");
        }

        byte[] buf = new byte[8192];
        // Closing the ZipOutputStream at the end of this block also closes out, so the caller
        // cannot write to it afterwards.
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            // 先写入 config.yaml
            byte[] cfgBytes = yaml.toString().getBytes(StandardCharsets.UTF_8);
            // Written as the first entry, so detectPackageType classifies the exported zip as YAML
            // on re-import.
            zos.putNextEntry(new ZipEntry("config.yaml"));
            zos.write(cfgBytes);
            zos.closeEntry();

            // 写入每个 voice 目录下的所有文件（递归）
            for (Voice v : voices) {
                File voiceDir = new File(dataDir, "microsoft/" + v.code);
                // A voice without a directory under dataDir/microsoft contributes only its config
                // lines.
                if (!voiceDir.isDirectory()) continue;
                // Entry names mirror the on-disk layout, so importing the zip into a directory
                // recreates microsoft/<code>/ with the same files.
                String prefix = "microsoft/" + v.code + "/";
                addDirToZip(zos, voiceDir, prefix, buf);
            }
        }
    }

    /**
     * Directories get no entries of their own, only the files inside them, so empty directories
     * are not stored; buf is shared across the whole recursion.
     */
    private static void addDirToZip(ZipOutputStream zos, File dir, String prefix, byte[] buf) throws IOException {
        File[] children = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read; that subtree is
        // then left out of the zip.
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) {
                addDirToZip(zos, f, prefix + f.getName() + "/", buf);
            } else {
                zos.putNextEntry(new ZipEntry(prefix + f.getName()));
                try (FileInputStream fis = new FileInputStream(f)) {
                    int n;
                    while ((n = fis.read(buf)) > 0) zos.write(buf, 0, n);
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Backslashes are escaped first so the ones added for quotes and newlines are not doubled
     * again; a"b becomes a\"b inside the double quotes.
     */
    private static String escapeYaml(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    /**
     * Children are deleted before their directory, since File.delete cannot remove a non-empty
     * directory.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] cs = f.listFiles();
            if (cs != null) for (File c : cs) deleteRecursive(c);
        }
        f.delete();
    }

    /**
     * Extends IOException so callers can tell an unusable package apart from other I/O failures
     * while still catching both together.
     */
    public static class InvalidZipException extends IOException {
        public InvalidZipException(String msg) { super(msg); }
    }

    /**
     * 解压 ZIP 的结果
     */
    private static class ZipExtractionResult {
        final File configFile;
        final byte[] zipBytes;

        ZipExtractionResult(File configFile, byte[] zipBytes) {
            this.configFile = configFile;
            this.zipBytes = zipBytes;
        }
    }
}
