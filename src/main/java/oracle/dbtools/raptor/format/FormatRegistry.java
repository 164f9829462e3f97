package oracle.dbtools.raptor.format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * The result exporters by their getType().
 */
public class FormatRegistry {
	private static final List<Supplier<ResultsFormatter>> s_formatters = Arrays.asList(
			CSVFormatter::new, ExcelFormatter::new, HTMLFormatter::new,
			InsertFormatter::new, SQLPLUSFormatter::new, TxtFormatter::new);

	public static List<String> getTypes() {
		List<String> types = new ArrayList<String>();
		for (Supplier<ResultsFormatter> formatter : s_formatters) {
			types.add(formatter.get().getType());
		}
		return types;
	}

	/**
	 * @return a new formatter of the type, or null when none has it
	 */
	public static IResultFormatter getFormatter(String type) {
		for (Supplier<ResultsFormatter> supplier : s_formatters) {
			ResultsFormatter formatter = supplier.get();
			if (formatter.getType().equals(type)) {
				return formatter;
			}
		}
		return null;
	}
}
