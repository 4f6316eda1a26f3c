/*
 * Reads the int constants of every nested static final class in a generated R.java, copies a
 * resource tree to an output directory, and writes values/public.xml and values/ids.xml so each
 * resource found in the tree is pinned to the number R.java holds for it. main works in three
 * passes. It parses R.java into type, name and value maps. It then walks the source tree,
 * collecting "type/name" keys from file names, from named elements in values files, and from @+id
 * references in any XML. Finally it looks each key up and stops with an exception at the first one
 * R.java lacks.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: copies src/main/res to target/res and writes values/public.xml (and ids.xml for
 * the @+id names) so that aapt gives each resource that res/ defines the number R.java holds.
 * Usage: java build/PinIds.java R.java srcRes outRes
 */
public class PinIds {
	/**
	 * Group 1 is the class name and group 2 its body. DOTALL and the reluctant body stop the match
	 * at the first newline followed by four spaces and a closing brace, so nested classes must be
	 * indented exactly that way.
	 */
	static final Pattern CLASS = Pattern.compile("static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL);
	/**
	 * Only plain decimal int constants match; int[] fields and hex literals do not.
	 */
	static final Pattern FIELD = Pattern.compile("int (\\w+) = (-?\\d+);");
	/**
	 * Group 3 captures a type attribute only when it comes after name in the same tag, so <item
	 * name="x" type="id"/> gives type id.
	 */
	static final Pattern VALUE = Pattern.compile("<(string|color|style|array|string-array|integer-array|dimen|attr|item)\\s[^>]*?name=\"([^\"]+)\"(?:[^>]*?type=\"(\\w+)\")?");
	static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

	public static void main(String[] args) throws IOException {
		Map<String, Map<String, Integer>> r = new TreeMap<>();
		Matcher c = CLASS.matcher(Files.readString(Paths.get(args[0])));
		while (c.find()) {
			Map<String, Integer> fields = new TreeMap<>();
			Matcher f = FIELD.matcher(c.group(2));
			while (f.find()) fields.put(f.group(1), Integer.valueOf(f.group(2)));
			r.put(c.group(1), fields);
		}
		Path src = Paths.get(args[1]), out = Paths.get(args[2]);
		// Keying by "type/name" keeps equal names of different types apart, and the TreeMap makes
		// the output order sorted and repeatable.
		Map<String, String> defined = new TreeMap<>(); // "type/name" -> type
		// Used as a sorted set of id names, so an id declared in several files is written once.
		TreeMap<String, Boolean> ids = new TreeMap<>();
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Mirrors each source path under the output directory.
				Path to = out.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) { Files.createDirectories(to); continue; }
				Files.copy(p, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				// Drops qualifiers from the folder name, for example drawable-hdpi becomes
				// drawable and values-zh becomes values, so one resource across several qualifier
				// folders collapses to one key.
				String dir = p.getParent().getFileName().toString().split("-")[0];
				String file = p.getFileName().toString();
				if (file.endsWith(".xml")) {
					String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
					Matcher m = NEW_ID.matcher(text);
					while (m.find()) ids.put(m.group(1), true);
					if (dir.equals("values")) {
						Matcher v = VALUE.matcher(text);
						while (v.find()) {
							// string-array and integer-array are both filed as array; an item
							// without a type attribute leaves type null and is skipped.
							String type = v.group(1).endsWith("array") ? "array" : v.group(1);
							if (type.equals("item")) type = v.group(3);
							if (type != null) defined.put(type + "/" + v.group(2), type);
						}
						// Values files define resources only through their elements, so they skip
						// the file-name key below.
						continue;
					}
				}
				// The resource name is the file name up to its first dot, so icon.9.png becomes
				// drawable/icon.
				defined.put(dir + "/" + file.substring(0, file.indexOf('.')), dir);
			}
		}
		for (String id : ids.keySet()) defined.put("id/" + id, "id");
		StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		StringBuilder idx = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (String key : defined.keySet()) {
			String type = defined.get(key), name = key.substring(key.indexOf('/') + 1);
			// R.java turns dots into underscores, so a style Theme.App is looked up as the field
			// Theme_App; a type with no R class gives an empty map and therefore a missing value.
			Integer value = r.getOrDefault(type, Map.of()).get(name.replace('.', '_'));
			if (value == null) throw new IllegalStateException(key + " is not in R.java");
			// Written as eight hex digits, for example 2131034112 becomes 0x7f050000.
			pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", type, name, value));
			if (type.equals("id")) idx.append("  <item type=\"id\" name=\"").append(name).append("\" />\n");
		}
		Files.createDirectories(out.resolve("values"));
		Files.writeString(out.resolve("values/public.xml"), pub.append("</resources>\n"));
		Files.writeString(out.resolve("values/ids.xml"), idx.append("</resources>\n"));
	}
}
