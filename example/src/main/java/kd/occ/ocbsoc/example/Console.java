/*
 * Runs a line-by-line command shell over FormRunner. Each stdin line is trimmed, and blank lines
 * and lines starting with "#" are skipped; the rest is echoed as "> line" and dispatched by its
 * first word. After each command the messages from runner.take() are printed first, then any text
 * the command returned, which only show produces. An IOException or RuntimeException from a
 * command, including one from a missing argument word, is printed as "exception: ..." and the loop
 * goes on to the next line.
 */
package kd.occ.ocbsoc.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.FormRunner;
import kd.bos.host.Store;

/**
 * The host's part for a person at a terminal: reads the commands that the README lists from stdin, one a
 * line, and prints what the form showed after each. args[0] is the data folder.
 */
public class Console {

	public static void main(String[] args) throws IOException {
		Store.open(args[0]);
		FormRunner runner = new FormRunner();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Autoflush is on, so each line reaches the terminal as soon as it is printed.
		PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			out.println("> " + line);
			String text;
			try {
				text = run(runner, line);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				text = "exception: " + e + "\n";
			}
			runner.take().forEach(out::println);
			if (text != null) {
				out.print(text);
			}
		}
	}

	private static String run(FormRunner r, String line) throws IOException {
		String[] w = line.split("\\s+");
		switch (w[0]) {
			case "new" -> r.openNew(w[1], w[2], params(w));
			case "open" -> r.open(w[1], w[2], Long.valueOf(w[3]));
			case "copy" -> r.copy(w[1], w[2], Long.valueOf(w[3]));
			case "set" -> set(r, w);
			case "f7" -> r.f7(w[1], row(w, 2));
			case "select" -> r.select(w[1], ids(w[2]), row(w, 3));
			case "addrow" -> r.addRow(w[1]);
			case "delrow" -> r.deleteRows(w[1], rows(w[2]));
			case "row" -> r.row(w[1], rows(w[2]));
			case "click" -> r.click(w[1]);
			case "cell" -> r.cell(w[1], w[2], Integer.parseInt(w[3]));
			case "tab" -> r.tab(w[1]);
			case "op" -> r.op(w[1]);
			case "confirm" -> r.confirm("yes".equals(w[1]));
			// Takes the rest of the line with its spaces, not only the second word.
			case "return" -> r.returnData(line.substring("return".length()).trim());
			case "import" -> r.importBill(w[1]);
			case "list" -> r.list(w[1], w[2], w.length > 3 ? Long.valueOf(w[3]) : null);
			case "user" -> r.user(Long.parseLong(w[1]));
			case "show" -> {
				return r.show(w.length > 1 ? w[1] : null);
			}
			default -> throw new IllegalArgumentException("unknown command " + w[0]);
		}
		return null;
	}

	/**
	 * Words from index 3 on are split at their first '=', so "a=1 c=x=y" gives a→1 and c→x=y, kept
	 * in input order.
	 */
	private static Map<String, String> params(String[] w) {
		Map<String, String> params = new LinkedHashMap<>();
		for (int i = 3; i < w.length; i++) {
			int eq = w[i].indexOf('=');
			params.put(w[i].substring(0, eq), w[i].substring(eq + 1));
		}
		return params;
	}

	// set <field> <value...> [row]: a last number after the value is the row; "" is a blank value.
	private static void set(FormRunner r, String[] w) {
		// A trailing all-digit word counts as the row only when a value word comes before it. "set
		// qty 5 2" sets 5 on row 2, while "set qty 5" sets 5 with row -1.
		int end = w.length > 3 && w[w.length - 1].matches("\\d+") ? w.length - 1 : w.length;
		String value = String.join(" ", Arrays.copyOfRange(w, 2, end));
		r.set(w[1], "\"\"".equals(value) ? "" : value, end < w.length ? Integer.parseInt(w[end]) : -1);
	}

	private static int row(String[] w, int at) {
		return w.length > at ? Integer.parseInt(w[at]) : -1;
	}

	private static int[] rows(String list) {
		return Arrays.stream(list.split(",")).mapToInt(Integer::parseInt).toArray();
	}

	private static List<Long> ids(String list) {
		// Empty pieces are dropped, so "1,,2" gives [1, 2] and "," gives an empty list.
		return Arrays.stream(list.split(",")).filter(s -> !s.isEmpty()).map(Long::valueOf).toList();
	}
}
