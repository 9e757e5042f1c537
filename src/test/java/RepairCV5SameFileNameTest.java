/*
 * Runs the repair program's main entry in-process against a temporary text database and checks its
 * two modes. The -detect mode writes, per CAD type, CSV rows of revisions whose authoring file
 * name equals that of the object they derive from. The -input mode reads such rows back and
 * renames those revisions. Each test builds the database with database() from object() blocks,
 * then calls run(), which opens a fresh Context on the file, so each run and each fileOf() sees
 * only what an earlier run saved. The output CSVs land in the out folder and are read back with
 * csv(). Return code 0 marks success, and 1 marks an argument or input-file mistake.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import matrix.db.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program class as the server's "execute program" joins it, on a database file of the stand-in. */
public class RepairCV5SameFileNameTest {

    /**
     * Attribute naming a revision's origin pid: object() turns FROM + "S-A" into the line
     * attribute[PLMReference.V_DerivedFrom]=S-A.
     */
    private static final String FROM = "PLMReference.V_DerivedFrom=";
    /**
     * The expected first line of each CSV that -detect writes.
     */
    private static final String HEADER = "RevisionPid;OriginPid\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File db;
    private File out;

    @Before
    public void setUp() throws IOException {
        // A new database file and output folder for each test; the TemporaryFolder rule deletes
        // them afterwards, so no test sees another's data.
        db = tmp.newFile("db.txt");
        out = tmp.newFolder("out");
    }

    /** Writes the database: uniqueFileName=1 unless a line sets it again, then the objects. */
    private void database(String... lines) throws IOException {
        // Lines before the first physicalid are settings, and a repeated key keeps its last value,
        // so database("uniqueFileName=0\n", ...) turns the setting off; placed after an object,
        // the same line would become a field of that object instead.
        Files.write(db.toPath(), ("uniqueFileName=1\n" + String.join("", lines)).getBytes(StandardCharsets.UTF_8));
    }

    /** A CATIAV5 object in vault vplm; each attribute "NAME=VALUE" is added after, or replaces, the defaults. */
    private static String object(String pid, String type, String file, String... attributes) {
        StringBuilder text = new StringBuilder("physicalid=" + pid + "\ntype=" + type + "\nvault=vplm\nformat[1].file=" + file
                + "\nattribute[StreamDescriptors]=a,b:c\nattribute[XCADRepExtension.V_CADFileOrigin]=CATIAV5\n");
        for (String attribute : attributes) {
            // The first '=' ends the attribute name: "StreamDescriptors=a,b,c" gives
            // attribute[StreamDescriptors]=a,b,c, and being read after the default line with that
            // key, it replaces the default's value.
            text.append("attribute[").append(attribute.replaceFirst("=", "]=")).append('\n');
        }
        return text.toString();
    }

    private int run(String... args) throws Throwable {
        Context context = new Context(db.getPath());
        // A new Context rereads the database file, so each run starts from what the previous run
        // committed; mxMain's return value is the exit code the tests check.
        return new emxXCADRepairCV5SameFileName_mxJPO(context, args).mxMain(context, args);
    }

    private String csv(String name) throws IOException {
        return new String(Files.readAllBytes(new File(out, "SameFileNameAccrosRev_" + name + ".csv").toPath()), StandardCharsets.UTF_8);
    }

    private String fileOf(String pid) throws IOException {
        // Reads a fresh Context, so it reports the file name as saved on disk.
        return new Context(db.getPath()).getObjects().get(pid).get("format[1].file");
    }

    private File input(String text) throws IOException {
        File input = tmp.newFile();
        Files.write(input.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return input;
    }

    @Test
    public void detectWritesARowPerRevisionWithItsOriginsFileName() throws Throwable {
        // Pairs of object type and CSV file suffix; the XCADNonPSBaseRepReference rows go to the
        // file named NonPS_0.
        String[][] types = {{"3DShape", "3DShape_0"}, {"XCADAssemblyRepReference", "XCADAssemblyRepReference_0"},
                {"Drawing", "Drawing_0"}, {"XCADNonPSBaseRepReference", "NonPS_0"}};
        StringBuilder objects = new StringBuilder();
        for (String[] type : types) {
            // Set on every object so the XCADNonPSBaseRepReference ones qualify; the other types
            // must still give their row with it.
            String nonPS = "XCADNonPSBaseRepReference.V_CADObjectType=analysis";
            // Per type: A is the origin, B derives from A with the same file name and is the only
            // expected row, and C derives from A under another name.
            objects.append(object(type[0] + "-A", type[0], "same.ext", nonPS))
                    .append(object(type[0] + "-B", type[0], "same.ext", FROM + type[0] + "-A", nonPS))
                    .append(object(type[0] + "-C", type[0], "other.ext", FROM + type[0] + "-A", nonPS));
        }
        database(objects.toString());

        assertEquals(0, run("-detect", "-output", out.getPath()));
        for (String[] type : types) {
            assertEquals(HEADER + type[0] + "-B;" + type[0] + "-A\n", csv(type[1]));
        }
        // Exactly one file per type, each with suffix _0, since no type reaches the row limit.
        assertEquals(4, out.list().length);
    }

    @Test
    public void repairRenamesTheRevisionsToDistinctNames() throws Throwable {
        database(object("S-A", "3DShape", "wheel.CATPart"), object("S-B", "3DShape", "wheel.CATPart", FROM + "S-A"),
                object("S-C", "3DShape", "wheel.CATPart", FROM + "S-A"));
        assertEquals(0, run("-detect", "-output", out.getPath()));
        // The detect output is fed back with an extra row whose revision pid exists nowhere; the
        // run below must still return 0.
        File input = input(csv("3DShape_0") + "UNKNOWN;S-A\n");

        assertEquals(0, run("-input", input.getPath(), "-verbose"));
        // The origin keeps its name; the two revisions must get distinct names of the form
        // wheel_<digits>.CATPart, keeping the extension.
        assertEquals("wheel.CATPart", fileOf("S-A"));
        assertNotEquals(fileOf("S-B"), fileOf("S-C"));
        for (String revision : new String[] {"S-B", "S-C"}) {
            assertTrue(fileOf(revision), fileOf(revision).matches("wheel_\\d+\\.CATPart"));
        }
        // After the repair no revision shares its origin's file name, so detect writes only the
        // header.
        assertEquals(0, run("-detect", "-output", out.getPath()));
        assertEquals(HEADER, csv("3DShape_0"));
    }

    @Test
    public void helpPrintsTheSyntax() throws Throwable {
        database();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures output in memory; System.out is restored in finally so a failed assertion does
        // not leave later tests printing into this buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(0, run("-h"));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("emxXCADRepairCV5SameFileName [-input <INPUT>] [-detect  -output <OUTPUT>] [-h]"));
    }

    @Test
    public void nothingRunsWhenUniqueFileNamesAreNotActivated() throws Throwable {
        // Being ahead of any object, this line overrides the default uniqueFileName=1; both runs
        // below then return 0 without writing a file or renaming.
        database("uniqueFileName=0\n", object("S-A", "3DShape", "wheel.CATPart"),
                object("S-B", "3DShape", "wheel.CATPart", FROM + "S-A"));

        assertEquals(0, run("-detect", "-output", out.getPath()));
        assertEquals(0, out.list().length);
        assertEquals(0, run("-input", input(HEADER + "S-B;S-A\n").getPath()));
        assertEquals("wheel.CATPart", fileOf("S-B"));
    }

    @Test
    public void argumentMistakesReturnOne() throws Throwable {
        database();
        // In turn: an unknown option, -detect without -output, -input without a path, and -input
        // followed by another option.
        assertEquals(1, run("-unknown"));
        assertEquals(1, run("-detect"));
        assertEquals(1, run("-input"));
        assertEquals(1, run("-input", "-verbose"));
    }

    @Test
    public void inputFileMistakesReturnOneAndAPidListedTwiceIsRenamedOnce() throws Throwable {
        database(object("S-A", "3DShape", "wheel.CATPart"), object("S-B", "3DShape", "wheel.CATPart", FROM + "S-A"));
        // Snapshot of the database bytes: the three failing runs below must save nothing, not even
        // the valid first row of the third input.
        byte[] before = Files.readAllBytes(db.toPath());

        assertEquals(1, run("-input", input(HEADER + "\n").getPath()));
        assertEquals(1, run("-input", new File(tmp.getRoot(), "missing.csv").getPath()));
        // The second line has no ';' separator.
        assertEquals(1, run("-input", input("S-B;S-A\nS-B\n").getPath()));
        assertArrayEquals(before, Files.readAllBytes(db.toPath()));

        // The same row twice still returns 0, and S-B is expected as wheel_1.CATPart.
        assertEquals(0, run("-input", input("S-B;S-A\nS-B;S-A\n").getPath()));
        assertEquals("wheel_1.CATPart", fileOf("S-B"));
    }

    @Test
    public void shapesThatAreNo3DPartAreSkippedByTheirStreamDescriptor() throws Throwable {
        // Only U-3, U-4 and U-5 are expected. U-1 differs from U-5 only by V_usage, and U-2
        // differs from U-3 only by ",g" before ':'. U-6 has no file, and U-7 differs from U-5 only
        // by an empty descriptor.
        database(object("U-A", "3DShape", "u.CATPart"),
                object("U-1", "3DShape", "u.CATPart", FROM + "U-A", "PLMEntity.V_usage=3DShape", "StreamDescriptors=a,b,c"),
                object("U-2", "3DShape", "u.CATPart", FROM + "U-A", "StreamDescriptors=a,b,c,d,e,'model',g:rest"),
                object("U-3", "3DShape", "u.CATPart", FROM + "U-A", "StreamDescriptors=a,b,c,d,e,'model':rest"),
                object("U-4", "3DShape", "u.CATPart", FROM + "U-A", "StreamDescriptors=a,b,c,d,e,'other',g:rest"),
                object("U-5", "3DShape", "u.CATPart", FROM + "U-A", "PLMEntity.V_usage=3DPart", "StreamDescriptors=a,b,c"),
                object("U-6", "3DShape", "", FROM + "U-A", "PLMEntity.V_usage=3DPart"),
                object("U-7", "3DShape", "u.CATPart", FROM + "U-A", "PLMEntity.V_usage=3DPart", "StreamDescriptors="));

        assertEquals(0, run("-detect", "-output", out.getPath()));
        assertEquals(HEADER + "U-3;U-A\nU-4;U-A\nU-5;U-A\n", csv("3DShape_0"));
    }

    @Test
    public void whereClausesAndOriginsLeaveOutWhatIsNoConflict() throws Throwable {
        // Expected to be left out: S-1 (file origin OTHER), S-2 (origin pid absent), S-3 (origin
        // S-E has no file), N-1 (object type sketch) and N-3 (no origin); only N-2 is reported.
        database(object("S-A", "3DShape", "s.CATPart"),
                object("S-1", "3DShape", "s.CATPart", FROM + "S-A", "XCADRepExtension.V_CADFileOrigin=OTHER"),
                object("S-2", "3DShape", "s.CATPart", FROM + "NOT-THERE"),
                object("S-E", "3DShape", ""),
                object("S-3", "3DShape", "s.CATPart", FROM + "S-E"),
                object("N-A", "XCADNonPSBaseRepReference", "n.CATAnalysis"),
                object("N-1", "XCADNonPSBaseRepReference", "n.CATAnalysis", FROM + "N-A", "XCADNonPSBaseRepReference.V_CADObjectType=sketch"),
                object("N-2", "XCADNonPSBaseRepReference", "n.CATAnalysis", FROM + "N-A", "XCADNonPSBaseRepReference.V_CADObjectType=material"),
                object("N-3", "XCADNonPSBaseRepReference", "n.CATAnalysis", "XCADNonPSBaseRepReference.V_CADObjectType=material"));

        assertEquals(0, run("-detect", "-output", out.getPath()));
        assertEquals(HEADER, csv("3DShape_0"));
        assertEquals(HEADER + "N-2;N-A\n", csv("NonPS_0"));
    }

    @Test
    public void aScanGoesOnInANewFileAfterAThousandRows() throws Throwable {
        StringBuilder objects = new StringBuilder(object("D-A", "Drawing", "d.CATDrawing"));
        // Adds 1001 revisions, D-0 to D-1000, of the one origin D-A.
        for (int i = 0; i < 1001; i++) {
            objects.append(object("D-" + i, "Drawing", "d.CATDrawing", FROM + "D-A"));
        }
        database(objects.toString());

        assertEquals(0, run("-detect", "-output", out.getPath()));
        // Drawing_0 holds the header and 1000 rows, which gives 1001 lines since split drops the
        // trailing empty string; the 1001st row, D-1000, opens Drawing_1 with its own header.
        assertEquals(1001, csv("Drawing_0").split("\n").length);
        // Rows follow database order, so D-999 closes the first file.
        assertTrue(csv("Drawing_0").endsWith("D-999;D-A\n"));
        assertEquals(HEADER + "D-1000;D-A\n", csv("Drawing_1"));
    }
}
