/*
 * Parses command-line options into a map and, when an input or detect option is present, passes
 * the context and that map to a repair manager and runs it. mxMain refuses to start inside an
 * already active transaction. It turns any Exception, from parsing or from the run, into return
 * code 1 after printing the stack trace. parseArguments maps each recognized flag to a key, stores
 * flag-only options as "true" and rejects unknown flags.
 */
import com.lanvebex.xcad.RepairCV5SameFileNameManager;

import java.util.HashMap;

import matrix.db.Context;

public class emxXCADRepairCV5SameFileName_mxJPO {

	public emxXCADRepairCV5SameFileName_mxJPO(Context context, String[] args) throws Exception {
	}

	/**
	 * Returns 0 on success and also when neither input nor detect was given, since then nothing
	 * runs.
	 */
	public int mxMain(Context context, String[] args) throws Throwable {
		int iReturnCode = 0;
		try {
			// Check if transaction has been already started
			if (context.isTransactionActive()) {
				throw new Exception(
						"emxXCADRepairCV5SameFileName_mxJPO: TRANSACTION MUST NOT BE ALREADY STARTED!! ");
			}

			HashMap<String, String> hmArguments = parseArguments(args);
			// Verbose, output or -h on their own never create the manager.
			if (hmArguments.containsKey("input")
					|| hmArguments.containsKey("detect")) {
				RepairCV5SameFileNameManager repairCV5SameFileNameManager = new RepairCV5SameFileNameManager(
						context, hmArguments);
				repairCV5SameFileNameManager.run();
			}

		} catch (Exception e) {
			e.printStackTrace();
			iReturnCode = 1;
		}

		return iReturnCode;
	}

	/**
	 * Example: {"-detect", "-output", "dir\r"} gives detect=true at i=0, then output reads index
	 * 2, which is the last element, so its trailing carriage return is stripped, giving
	 * {detect=true, output=dir}.
	 */
	private static HashMap<String, String> parseArguments(String[] args)
			throws Exception {
		HashMap<String, String> hmArguments = new HashMap<String, String>(6);
		int inumberArguments = args.length;
		String argumentOption = "";
		String argumentValue = "";
		String errorMessage = "";
		int lastElement = inumberArguments - 1;
		for (int i = 0; i < inumberArguments; i++) {
			String option = args[i];
			if (i == lastElement) {
				option = option.replaceFirst("\r", "");
			}
			if (option.equalsIgnoreCase("-input")) {
				argumentOption = "input";
				i++;
				// The value is missing when the flag is the last token or the next token starts
				// with a dash; break ends parsing and the error is thrown after the loop.
				if (i >= inumberArguments || args[i].charAt(0) == '-') {
					errorMessage = "Must enter a valid value for the input.";
					break;
				}

				argumentValue = args[i];
			} else if (option.equalsIgnoreCase("-verbose")) {
				argumentOption = "verbose";
				argumentValue = "true";
			} else if (option.equalsIgnoreCase("-detect")) {
				argumentOption = "detect";
				argumentValue = "true";
			} else if (option.equalsIgnoreCase("-output")) {
				argumentOption = "output";
				i++;
				if (i >= inumberArguments || args[i].charAt(0) == '-') {
					errorMessage = "Must enter a valid value for the output.";
					break;
				}

				argumentValue = args[i];
			} else if (!option.equalsIgnoreCase("-h")) {
				throw new Exception("Unknown argument option: " + args[i]);
			} else {
				printHelp();
			}
			if (i == lastElement) {
				argumentValue = argumentValue.replaceFirst("\r", "");
			}
			hmArguments.put(argumentOption, argumentValue);
		}

		// Checking mandatory arguments
		if (hmArguments.containsKey("detect")
				&& !hmArguments.containsKey("output")) {
			errorMessage = "Output is mandatory in detect mode";
		}

		if (!errorMessage.isEmpty()) {
			throw new Exception(errorMessage);
		}

		return hmArguments;
	}

	private static void printHelp() {
		System.out
				.println("emxXCADRepairCV5SameFileName : Program to repair CATIAV5 data where revisioned data have same file name");
		System.out.println("");
		System.out.println("Syntax : ");
		System.out
				.println("emxXCADRepairCV5SameFileName [-input <INPUT>] [-detect  -output <OUTPUT>] [-h]");
		System.out.println("");
		System.out.println("Options : ");
		System.out.println("");
		System.out
				.println("-input : Path to the file list representation to repair. This file should be generated using provided mql script");
		System.out.println("");
		System.out
				.println("-detect : Will find CATIAV5 data where revisioned data have same file name and print the result in output directory ");
		System.out.println("");
		System.out
				.println("-output : Directory where result file will be generated");
	}
}
