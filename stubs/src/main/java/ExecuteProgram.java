// Stand-in of the PLM server's "execute program" command:
//   java -cp target/classes ExecuteProgram <database file> <program> [program args...]
// opens the database file, creates <program>_mxJPO(context, args), calls mxMain and exits with its return code.
import java.util.Arrays;

import matrix.db.Context;

public class ExecuteProgram {

    public static void main(String[] args) throws Throwable {
        if (args.length < 2) {
            System.err.println("Usage: ExecuteProgram <database file> <program> [program args...]");
            System.exit(2);
        }
        Context context = new Context(args[0]);
        String[] programArgs = Arrays.copyOfRange(args, 2, args.length);
        Class<?> program = Class.forName(args[1] + "_mxJPO");
        Object instance = program.getConstructor(Context.class, String[].class).newInstance(context, programArgs);
        Object returnCode = program.getMethod("mxMain", Context.class, String[].class).invoke(instance, context, programArgs);
        System.exit((Integer) returnCode);
    }
}
