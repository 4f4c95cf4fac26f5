/*
 * Builds entity labels from a text file. On each line the first space-separated word is skipped,
 * and every later word fills the next slot in order, so slot n answers type n + 1. A word starting
 * with a letter becomes a label, and any other word leaves its slot null. Reading stops at end of
 * file or at the first empty line. Any exception ends reading silently, and the slots read up to
 * that point are kept.
 */
package editors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileEntityLabelProvider implements EntityLabelProvider {
	private final List<String> entities = new ArrayList<>();

	public FileEntityLabelProvider(File file) {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = reader.readLine();
			while (line != null && !line.isEmpty()) {
				String[] entities = line.split(" ");
				for (int i = 1; i < entities.length; i++) {
					if (Character.isLetter(entities[i].charAt(0)))
						this.entities.add(toLabel(entities[i]));
					else
						this.entities.add(null);
				}
				line = reader.readLine();
			}
			reader.close();
		} catch (Exception ex) { }
	}

	/**
	 * Text found for the key is used as it is. Otherwise a space is inserted before each character
	 * that is not lowercase, except the first: "RedFrog" becomes "Red Frog" and "ABc" becomes "A
	 * Bc".
	 */
	private static String toLabel(String camelCaseString) {
		// we first try to get the label if it exists in the resource bundle

		String text = TextProvider.get(camelCaseString, true);
		if (text != null)
			return text;

		// resource bundle key doesn't exist, so let's just split it typically

		final int length = camelCaseString.length();
		StringBuilder builder = new StringBuilder();
		int slice = 0;
		while (slice < length) {
			int iter = slice + 1;
			while (iter < length && Character.isLowerCase(camelCaseString.charAt(iter)))
				iter++;
			builder.append(camelCaseString.substring(slice, iter));
			slice = iter;
			if (slice < length)
				builder.append(' ');
		}
		return builder.toString();
	}

	@Override
	public String getLabel(int type, int subType) {
		// TODO use subType
		if (type - 1 >= 0 && type - 1 < entities.size())
			return entities.get(type - 1);
		else
			return null;
	}
}
