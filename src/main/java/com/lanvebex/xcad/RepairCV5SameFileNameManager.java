/*
 * Detects and repairs representations whose authoring file has the same name as the file of the
 * object whose physical id is stored in their PLMReference.V_DerivedFrom attribute. run first asks
 * LifecycleServices, through reflection, whether unique file names are activated, and stops if
 * not. In detect mode it runs four type queries, each in its own transaction on the shared
 * context, and writes the conflicting "RevisionPid;OriginPid" pairs to paged CSV files in the
 * output directory. In repair mode it reads those pids back from an input CSV. It then chains
 * getFileNames, computeNewFileNames and rename through instance fields, so these must run in that
 * order, and the rename happens in one update transaction.
 */
package com.lanvebex.xcad;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.IStreamCheckinInformations;
import com.lanvebex.platform.model.itf.IStreamRenameServices;
import com.lanvebex.platform.model.itf.IStreamRenamingInfosBuilder;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.product.itf.IPrdXCADOpenServices;
import com.lanvebex.platform.model.product.services.ProductBrowseProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.StreamManagementProvider;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.File;
import matrix.db.FileList;
import matrix.db.Format;
import matrix.db.FormatList;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.StringList;

/**
 * Fields carry state from one repair step to the next. Each collection is cleared at the start of
 * the step that fills it, but the two mode flags are only ever set to true, so a later run on the
 * same instance keeps an earlier verbose or detect setting.
 */
public class RepairCV5SameFileNameManager {

    /**
     * Detect queries open and commit their transactions directly on this context, while the repair
     * steps derive separate frame contexts from it.
     */
    Context mainCtx = null;
    /**
     * run reads the keys "verbose", "detect", "output" and "input". For "verbose" and "detect"
     * only the presence of the key matters, not its value.
     */
    Map<String, String> mMapArguments = null;
    boolean mVerboseMode = false;
    boolean mDetectMode = false;
    
    /**
     * Physical ids read from the input CSV in repair mode. Because this is a set, a pid listed
     * twice in the file is handled once.
     */
    Set<String> referencesPID = new HashSet<>();
    /**
     * Filled by getFileNames with each resolved object and its current authoring file name, then
     * read by computeNewFileNames.
     */
    Map<INavBusObject, String> navBusToExistingFileName = new HashMap<>();
    /**
     * Filled by computeNewFileNames only for objects whose base name actually changes. rename is
     * called only when the list is non-empty.
     */
    List<IStreamCheckinInformations> renameInfos = new ArrayList<>();

    IOxidService mOxidServices = null;
    INavBusProvider mNavBusProvider = null;
    IPrdXCADOpenServices mPrdXCADOpenServices = null;
    IStreamRenamingInfosBuilder mStreamRenamingInfosBuilder = null;
    IStreamRenameServices mStreamRenameServices = null;

    /**
     * Used both as the query page size and as the row limit that triggers a new CSV file in the
     * detect methods.
     */
    final short PAGE_SIZE_FOR_ITER = 1000;


    /**
     * Only stores the arguments and looks up the service singletons. No database work happens
     * until run is called.
     */
    public RepairCV5SameFileNameManager(Context ctx, HashMap<String, String> mapArguments) throws Exception {

        mMapArguments   = mapArguments;
        mainCtx         = ctx;
        
        mOxidServices                   = IdentificationServicesProvider.getOxidService();
        mNavBusProvider                 = NavigationServicesProvider.getNavBusProvider();
        mPrdXCADOpenServices            = ProductBrowseProvider.getPrdXCADOpenServices();
        mStreamRenamingInfosBuilder     = StreamManagementProvider.getStreamRenamingInfosBuilder();
        mStreamRenameServices           = StreamManagementProvider.getStreamRenameServices();
    }

    /**
     * run the method
     */
    public void run() throws Exception {

        // Verbose mode must be set before anything else because every later trace checks
        // mVerboseMode.
        String verboseMode = mMapArguments.get("verbose");
        if (verboseMode != null) {
            mVerboseMode = true;
            traceln("-> verbose mode is enabled !");
        }

        // First check if unique file name is activated
        Class<?> lifecycleServicesClass = Class.forName("com.lanvebex.lifecycle.services.LifecycleServices");
        // Resolved by name at runtime, so a missing class or method surfaces here as a reflection
        // exception thrown out of run.
        Method isUniqueFileNameActivatedMethod = lifecycleServicesClass.getMethod("isUniqueFileNameActivated",Context.class, int.class);
        Short isActivated = (Short) isUniqueFileNameActivatedMethod.invoke(null, mainCtx, 2);

        // The Short returned by the reflective call is unboxed for this comparison. Zero means the
        // feature is off, and run then returns without detecting or repairing anything.
        if (isActivated == 0) {
            if (mVerboseMode) {
               traceln("-> -> Unique File name is not activated, exiting... ");
            }
            return;
        }
        

        // Check if detect mode is enabled
        String detectMode = mMapArguments.get("detect");
        // Without the "detect" key, run falls through to the repair branch, which requires an
        // "input" file.
        if (detectMode != null) {
            mDetectMode = true;
            if (mVerboseMode) {
                traceln("-> detect mode is enabled !");
             }            
         }

        // Detection: writing conflicting pids into the output directory
        if (mDetectMode) {

            String outputFilePath = mMapArguments.get("output");
            // When "output" is missing or empty, detect mode does nothing and gives no error.
            if (null != outputFilePath && !outputFilePath.isEmpty()) {
                traceln("-> Output file: " + outputFilePath);
                
                // The four queries run one after another, each committing its own transaction and
                // writing its own numbered file set. A failure in one is rethrown, so the
                // remaining types are not processed.
                if (mVerboseMode) {
                    traceln("-> Treating 3DShape !");
                }
                // - 3DShape 
                findConflictingFileNamesFor3DShape(outputFilePath);

                if (mVerboseMode) {
                    traceln("-> Treating Assembly !");
                }
                // - XCADAssembly                
                findConflictingFileNamesForAssembly(outputFilePath);

                if (mVerboseMode) {
                    traceln("-> Treating Drawing !");
                }
                // - Drawing               
                findConflictingFileNamesForDrawing(outputFilePath);

                if (mVerboseMode) {
                    traceln("-> Treating Non PS Representation !");
                }
                // - NonPS Rep
                findConflictingFileNamesForNonPS(outputFilePath);
            }
        }
        // REPAIR PART !!
        else {
        
            // Get input file
            String inputFile = mMapArguments.get("input");
            // The repair branch cannot proceed without pids, so a missing input fails the run
            // before any database access.
            if (null == inputFile || inputFile.isEmpty()) {
            traceln("-> No input file : ERROR ... ");
            throw new Exception("No Input file");
            }
            traceln("-> Input file: " + inputFile);

            // Build representation pid list
            referencesPID.clear();
            // The expected format is the CSV written by detect mode: one "RevisionPid;OriginPid"
            // pair per line, with a header line.
            try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
                

                // read file line by line
                String line = br.readLine();
 
                while (line != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        // Only the text before the first ';' is kept; for example, "abc;def" gives
                        // "abc". A non-empty line with no ';' makes substring throw
                        // StringIndexOutOfBoundsException, which the IOException handler below
                        // does not catch.
                        String refPid = line.substring(0, line.indexOf(";"));
                        // Skips the header line written by the detect methods, so a detect output
                        // file can be passed unchanged as input.
                        if (!refPid.equals("RevisionPid")) {
                            if (mVerboseMode) {
                                traceln("-> Adding PID " + refPid + " to treat");
                            }
                            referencesPID.add(refPid);
                        }
                    }
                    line = br.readLine();
                }

                // A file that holds only headers or blank lines is rejected here, before any query
                // is run.
                if (referencesPID.isEmpty()) {
                    traceln("-> File is empty");
                    throw new Exception("Invalid Input file");
                }

            } catch(IOException exc) {
                // Read failures are rewrapped as a plain Exception with a fixed message, so the
                // IOException is printed here rather than being carried as the cause.
                exc.printStackTrace();
                traceln("-> Bad input file : ERROR ... ");
                throw new Exception("Invalid Input file");
            }

            // search for PID & set filling filename list
            try {
                if (mVerboseMode) {
                    traceln("-> 1) Query to get filename of representation : " );
                }
                // The three steps share their results through fields. Running them out of order
                // would leave navBusToExistingFileName or renameInfos stale or empty.
                getFileNames();

                if (mVerboseMode) {
                    traceln("-> 2) Query to get new filename of representation : ");
                }
                computeNewFileNames();

                // Rename part
                if (mVerboseMode) {
                    traceln("-> 3)Rename filename of representation : ");
                }
                // With no changed names, no write transaction is opened at all.
                if (!renameInfos.isEmpty()) {
                    rename();
                } else {
                    if (mVerboseMode) {
                        traceln("-> -> Nothing to rename");
                    }                    
                }
            }
            catch (Exception exc) {
                traceln("Not able to rename file");
                throw exc;
            }

            
        }

    }

    /**
     * Queries 3DShape objects that have a derived-from pid and the CAD file origin value given in
     * the where clause. It keeps those whose file name, with the part up to '=' removed, equals
     * the origin's format "1" file name, and writes each pair to paged CSV files.
     */
    private void findConflictingFileNamesFor3DShape(String outputFilePath) throws Exception {

        QueryIterator qiter = null;
        FileWriter fw = null;
        
        try {
            // Opens a transaction on the shared context with the update flag false, which is
            // committed after the loop or aborted on failure.
            mainCtx.start(false);

            // Each select string is later passed to getSelectData with exactly this text, so a key
            // changed here must be changed there too.
            StringList busSelects = new StringList();
            busSelects.add("physicalid");
            busSelects.add("format[1].file");
            busSelects.add("attribute[PLMReference.V_DerivedFrom]");
            busSelects.add("attribute[PLMEntity.V_usage]");
            busSelects.add("attribute[StreamDescriptors]");


            Query query = new Query();
            query.setBusinessObjectType("3DShape");

            // The database filters on the derived-from attribute and the file origin, so rows
            // without an origin pid never reach the loop.
            query.setWhereExpression("(attribute[PLMReference.V_DerivedFrom].value!='') and (attribute[XCADRepExtension.V_CADFileOrigin].value == 'CATIAV5')");
            query.setVaultPattern("vplm");

            qiter = query.getIterator(mainCtx, busSelects, PAGE_SIZE_FOR_ITER);

            // output file management
            int currentFileNumber = 0;
            // Starts at 1 to count the header. The first file receives 1000 data rows (1 + 1000 =
            // 1001 > 1000). Later files start from 0 after the reset below and receive 1001 rows
            // before the next rollover.
            int currentLine = 1;
            // Files are named with the type and a counter, e.g.
            // "SameFileNameAccrosRev_3DShape_0.csv" in the output directory. A file is created,
            // with its header, even when no conflict is found.
            fw = new FileWriter(outputFilePath + FileSystems.getDefault().getSeparator() + "SameFileNameAccrosRev_3DShape_" + currentFileNumber + ".csv");
            fw.write("RevisionPid;OriginPid\n"); 

            // parsing result and writing conflicts
            while (qiter.hasNext()) {
                BusinessObjectWithSelect bows = (BusinessObjectWithSelect) qiter.next();
                String refPid = bows.getSelectData("physicalid");
                String originPid = bows.getSelectData("attribute[PLMReference.V_DerivedFrom]");
                String filename = bows.getSelectData("format[1].file");
                String usage = bows.getSelectData("attribute[PLMEntity.V_usage]");
                String streamDescriptor = bows.getSelectData("attribute[StreamDescriptors]");

                // Filtering of input query
                // Case of corrupted data where no file, jumping to another result
                if (filename.equals("") || streamDescriptor.equals("")) {
                    if(mVerboseMode) {
                        traceln("!!!!!!!!! Found corrupted data with no file, ignoring... " + refPid);
                    }
                    continue;
                }

                // Shapes whose usage is not 3DPart are skipped when the stream descriptor
                // has no usage part or its sixth token is 'model'
                boolean needToFetchItIn3dpart = true;
                // Only non-3DPart shapes are checked here. For example, a descriptor
                // "a,b,c,d,e,'model',g:x" yields "a,b,c,d,e,'model',g", which splits into 7
                // tokens, and token 5 is 'model', so the shape is skipped.
                if (!usage.equals("3DPart")) {                    
                    int usageIndex = streamDescriptor.indexOf(":");
                    String  usageDescStr = null;

                    if(usageIndex!=-1)
                    {
                        usageDescStr = streamDescriptor.substring(0, usageIndex);
                        String[] streamDescriptorTokenList = usageDescStr.split(",");

                        // The length must be greater than 6, so a prefix of exactly six tokens
                        // ending in 'model' does not cause a skip.
                        if ((streamDescriptorTokenList.length) > 6 && streamDescriptorTokenList[5].equals("'model'")){
                            needToFetchItIn3dpart = false;
                        }             
                    } else {
                        // A non-3DPart descriptor without ':' is always skipped.
                        needToFetchItIn3dpart = false;
                    }   
                }

                if (!needToFetchItIn3dpart) {
                    continue;
                }


                // Strip the format prefix up to '='
                String strActualFileName = filename.substring(filename.indexOf("=") + 1);
                
                // The origin is looked up by the pid held in the derived-from attribute. When no
                // such object exists, the row is silently ignored.
                BusinessObject originBo = new BusinessObject(originPid);
                // Checking if origin exists  
                if (originBo.exists(mainCtx)) {
                    // This stays empty when the origin has no format named "1" or that format
                    // holds other than exactly one file. The equality test then fails unless the
                    // stripped current name is also empty.
                    String strOriginFileName = "";

                    FormatList formatList = originBo.getFormats(mainCtx);

                    // The loop stops at the first format named "1"; other formats are never read.
                    for (int iIndex=0; iIndex<formatList.size(); iIndex++) {
                        Format format = (Format) formatList.get(iIndex);
                        if (format.getName().equals("1")) {
                            FileList fileList = originBo.getFiles(mainCtx, format.getName());

                            // With zero or several files, the name is left empty, so the pair is
                            // not reported.
                            if (fileList.size() == 1) {
                                File file = (File) fileList.get(0);
                                strOriginFileName = file.getName();                            
                            }

                            break;
                        }
                    }

                    // Origin Filename: format=test.catpart  
                    String strOriginRealFileName = strOriginFileName.substring(strOriginFileName.indexOf("=") + 1);

                    // output only if filename are equal with same extension
                    if (strActualFileName.equals(strOriginRealFileName)) {
                        // The exact-string comparison means the match is case-sensitive and
                        // includes the extension: "part.a" and "Part.a" do not match.
                        fw.write(refPid  + ";" + originPid + "\n"); 
                        currentLine++;

                        // Creating another file if csv exceeds PAGE_SIZE_FOR_ITER lines
                        if (currentLine > PAGE_SIZE_FOR_ITER) {                            
                            // The current file is closed before the counter is increased, so file
                            // N is complete before file N+1 is opened with its own header.
                            fw.close();
                            currentFileNumber++;
                            currentLine = 0;
                            fw = new FileWriter(outputFilePath + FileSystems.getDefault().getSeparator() + "SameFileNameAccrosRev_3DShape_" + currentFileNumber + ".csv");
                            fw.write("RevisionPid;OriginPid\n"); 
                        }
                    }
                }
            }   

            // The iterator and writer are closed before the commit, so the CSV is fully flushed
            // even if the commit then fails.
            qiter.close();
            fw.close();

            mainCtx.commit();

        } catch (Exception exe) {
            // Any failure, including a write error, aborts the transaction and is rethrown with
            // the original exception's text appended to ": Execution failed.", not as its cause.
            if (mainCtx != null) {
                try {
                    mainCtx.abort();
                } catch (Exception e) {
                    //nop
                }
            }
            exe.printStackTrace();
            throw new Exception(": Execution failed." + exe);
        } finally {
            // This runs on success too, after the explicit closes above, so both objects are
            // closed a second time on that path.
            if(null != qiter) {
                qiter.close();
            }
            if(null != fw){
                fw.close();
            }            
        }
    }


    /**
     * Same flow as the 3DShape method, for XCADAssemblyRepReference objects, but without the usage
     * and stream-descriptor token filter. Every row with a file name and a descriptor goes on to
     * the origin comparison.
     */
    private void findConflictingFileNamesForAssembly(String outputFilePath) throws Exception {

        QueryIterator qiter = null;
        FileWriter fw = null;
        
        try {
            mainCtx.start(false);

            StringList busSelects = new StringList();
            busSelects.add("physicalid");
            busSelects.add("format[1].file");
            busSelects.add("attribute[PLMReference.V_DerivedFrom]");
            busSelects.add("attribute[PLMEntity.V_usage]");
            busSelects.add("attribute[StreamDescriptors]");


            Query query = new Query();
            query.setBusinessObjectType("XCADAssemblyRepReference");

            query.setWhereExpression("(attribute[PLMReference.V_DerivedFrom].value!='') and (attribute[XCADRepExtension.V_CADFileOrigin].value == 'CATIAV5')");
            query.setVaultPattern("vplm");

            qiter = query.getIterator(mainCtx, busSelects, PAGE_SIZE_FOR_ITER);

            // output file management
            int currentFileNumber = 0;
            int currentLine = 1;
            fw = new FileWriter(outputFilePath + FileSystems.getDefault().getSeparator() + "SameFileNameAccrosRev_XCADAssemblyRepReference_" + currentFileNumber + ".csv");
            fw.write("RevisionPid;OriginPid\n"); 

            // parsing result and writing conflicts
            while (qiter.hasNext()) {
                BusinessObjectWithSelect bows = (BusinessObjectWithSelect) qiter.next();
                String refPid = bows.getSelectData("physicalid");
                String originPid = bows.getSelectData("attribute[PLMReference.V_DerivedFrom]");
                String filename = bows.getSelectData("format[1].file");
                String streamDescriptor = bows.getSelectData("attribute[StreamDescriptors]");

                // Filtering of input query
                // Case of corrupted data where no file, jumping to another result
                if (filename.equals("") || streamDescriptor.equals("")) {
                    if(mVerboseMode) {
                        traceln("!!!!!!!!! Found corrupted data with no file, ignoring... " + refPid);
                    }
                    continue;
                }

                // Strip the format prefix up to '='
                String strActualFileName = filename.substring(filename.indexOf("=") + 1);
                
                BusinessObject originBo = new BusinessObject(originPid);
                // Checking if origin exists  
                if (originBo.exists(mainCtx)) {
                    String strOriginFileName = "";

                    FormatList formatList = originBo.getFormats(mainCtx);

                    for (int iIndex=0; iIndex<formatList.size(); iIndex++) {
                        Format format = (Format) formatList.get(iIndex);
                        if (format.getName().equals("1")) {
                            FileList fileList = originBo.getFiles(mainCtx, format.getName());

                            if (fileList.size() == 1) {
                                File file = (File) fileList.get(0);
                                strOriginFileName = file.getName();                            
                            }

                            break;
                        }
                    }

                    // Origin Filename: format=test.catproduct  
                    String strOriginRealFileName = strOriginFileName.substring(strOriginFileName.indexOf("=") + 1);

                    // output only if filename are equal with same extension
                    if (strActualFileName.equals(strOriginRealFileName)) {
                        fw.write(refPid  + ";" + originPid + "\n"); 
                        currentLine++;

                        // Creating another file if csv exceeds PAGE_SIZE_FOR_ITER lines
                        if (currentLine > PAGE_SIZE_FOR_ITER) {                            
                            fw.close();
                            currentFileNumber++;
                            currentLine = 0;
                            fw = new FileWriter(outputFilePath + FileSystems.getDefault().getSeparator() + "SameFileNameAccrosRev_XCADAssemblyRepReference_" + currentFileNumber + ".csv");
                            fw.write("RevisionPid;OriginPid\n"); 
                        }
                    }
                }
            }   

            qiter.close();
            fw.close();

            mainCtx.commit();

        } catch (Exception exe) {
            if (mainCtx != null) {
                try {
                    mainCtx.abort();
                } catch (Exception e) {
                    //nop
                }
            }
            exe.printStackTrace();
            throw new Exception(": Execution failed." + exe);
        } finally {
            if(null != qiter) {
                qiter.close();
            }
            if(null != fw){
                fw.close();
            }            
        }
    }


    /**
     * Same flow as the assembly method, for Drawing objects, with extra verbose traces of each
     * query row, of the origin formats and of the comparison result.
     */
    private void findConflictingFileNamesForDrawing(String outputFilePath) throws Exception {

        QueryIterator qiter = null;
        FileWriter fw = null;
        
        try {
            mainCtx.start(false);

            StringList busSelects = new StringList();
            busSelects.add("physicalid");
            busSelects.add("format[1].file");
            busSelects.add("attribute[PLMReference.V_DerivedFrom]");
            busSelects.add("attribute[PLMEntity.V_usage]");
            busSelects.add("attribute[StreamDescriptors]");


            Query query = new Query();
            query.setBusinessObjectType("Drawing");

            query.setWhereExpression("(attribute[PLMReference.V_DerivedFrom].value!='') and (attribute[XCADRepExtension.V_CADFileOrigin].value == 'CATIAV5')");
            query.setVaultPattern("vplm");

            qiter = query.getIterator(mainCtx, busSelects, PAGE_SIZE_FOR_ITER);

            // output file management
            int currentFileNumber = 0;
            int currentLine = 1;
            // Counts every query row, including skipped ones, and is used only to number the
            // verbose trace lines.
            int totalLine = 0;
            fw = new FileWriter(outputFilePath + FileSystems.getDefault().getSeparator() + "SameFileNameAccrosRev_Drawing_" + currentFileNumber + ".csv");
            fw.write("RevisionPid;OriginPid\n"); 

            // parsing result and writing conflicts
            while (qiter.hasNext()) {
                totalLine++;
                BusinessObjectWithSelect bows = (BusinessObjectWithSelect) qiter.next();
                String refPid = bows.getSelectData("physicalid");
                String originPid = bows.getSelectData("attribute[PLMReference.V_DerivedFrom]");
                String filename = bows.getSelectData("format[1].file");
                String streamDescriptor = bows.getSelectData("attribute[StreamDescriptors]");

                if (mVerboseMode) {
                    traceln("Parsing query result[" + totalLine + "] => pid: " + refPid + ", opid:" + originPid + ", format:" + filename + ", sd:" + streamDescriptor);
                }

                // Filtering of input query
                // Case of corrupted data where no file, jumping to another result
                if (filename.equals("") || streamDescriptor.equals("")) {
                    if(mVerboseMode) {
                        traceln("!!!!!!!!! Found corrupted data with no file, ignoring... " + refPid);
                    }
                    continue;
                }

                // Strip the format prefix up to '='
                String strActualFileName = filename.substring(filename.indexOf("=") + 1);
                if (mVerboseMode) {
                    traceln("filename:" + strActualFileName);
                }
                
                BusinessObject originBo = new BusinessObject(originPid);
                // Checking if origin exists  
                if (originBo.exists(mainCtx)) {
                    String strOriginFileName = "";

                    FormatList formatList = originBo.getFormats(mainCtx);

                    for (int iIndex=0; iIndex<formatList.size(); iIndex++) {
                        Format format = (Format) formatList.get(iIndex);

                        if (mVerboseMode) {
                            traceln("Origin object format[" + iIndex + "]:" + format.getName());
                        }

                        if (format.getName().equals("1")) {
                            FileList fileList = originBo.getFiles(mainCtx, format.getName());

                            if (fileList.size() == 1) {
                                File file = (File) fileList.get(0);
                                strOriginFileName = file.getName();  
                                if (mVerboseMode) {
                                    traceln("Origin object filename[" + iIndex + "]:" + strOriginFileName);
                                }                          
                            } else {
                                // Also reached when format "1" holds no file at all, not only when
                                // it holds several.
                                if (mVerboseMode) {
                                    traceln(" More than one file found for current format !!!");
                                }
                            }

                            break;
                        }
                    }

                    // Origin Filename: format=test.catdrawing  
                    String strOriginRealFileName = strOriginFileName.substring(strOriginFileName.indexOf("=") + 1);

                    if (mVerboseMode) {
                        traceln("Origin filename:" + strOriginRealFileName);
                    }

                    // output only if filename are equal with same extension
                    if (strActualFileName.equals(strOriginRealFileName)) {
                        if (mVerboseMode) {
                            traceln("Origin filename is equal to object filename : " + strOriginRealFileName + " => To add to output result");
                        }
                        fw.write(refPid  + ";" + originPid + "\n"); 
                        currentLine++;

                        // Creating another file if csv exceeds PAGE_SIZE_FOR_ITER lines
                        if (currentLine > PAGE_SIZE_FOR_ITER) {                            
                            fw.close();
                            currentFileNumber++;
                            currentLine = 0;
                            fw = new FileWriter(outputFilePath + FileSystems.getDefault().getSeparator() + "SameFileNameAccrosRev_Drawing_" + currentFileNumber + ".csv");
                            fw.write("RevisionPid;OriginPid\n"); 
                        }

                    } else {
                        if (mVerboseMode) {
                            traceln("Origin filename [" + strOriginRealFileName + "] is different from object filename [" + strActualFileName + "]  => Nothing to do ");
                        }
                    }

                }
            }   

            qiter.close();
            fw.close();

            mainCtx.commit();

        } catch (Exception exe) {
            if (mainCtx != null) {
                try {
                    mainCtx.abort();
                } catch (Exception e) {
                    //nop
                }
            }
            exe.printStackTrace();
            throw new Exception(": Execution failed." + exe);
        } finally {
            if(null != qiter) {
                qiter.close();
            }
            if(null != fw){
                fw.close();
            }            
        }
    }

    /**
     * Same flow as the assembly method, for XCADNonPSBaseRepReference objects, with the query
     * further limited by V_CADObjectType.
     */
    private void findConflictingFileNamesForNonPS(String outputFilePath) throws Exception {

        QueryIterator qiter = null;
        FileWriter fw = null;
        
        try {
            mainCtx.start(false);

            StringList busSelects = new StringList();
            busSelects.add("physicalid");
            busSelects.add("format[1].file");
            busSelects.add("attribute[PLMReference.V_DerivedFrom]");
            busSelects.add("attribute[PLMEntity.V_usage]");
            busSelects.add("attribute[StreamDescriptors]");


            Query query = new Query();
            query.setBusinessObjectType("XCADNonPSBaseRepReference");

            // Only the six object types listed in this where clause are considered. Other non-PS
            // types never appear in the results.
            query.setWhereExpression("(attribute[PLMReference.V_DerivedFrom].value!='') and (attribute[XCADRepExtension.V_CADFileOrigin].value == 'CATIAV5') and ((attribute[XCADNonPSBaseRepReference.V_CADObjectType].value=='analysis') or "
                                + " (attribute[XCADNonPSBaseRepReference.V_CADObjectType].value=='analysisResults') or "
                                + " (attribute[XCADNonPSBaseRepReference.V_CADObjectType].value=='analysisComputations') or "
                                + " (attribute[XCADNonPSBaseRepReference.V_CADObjectType].value=='process') or "
                                + " (attribute[XCADNonPSBaseRepReference.V_CADObjectType].value=='catalog') or "
                                + " (attribute[XCADNonPSBaseRepReference.V_CADObjectType].value=='material'))");
            query.setVaultPattern("vplm");

            qiter = query.getIterator(mainCtx, busSelects, PAGE_SIZE_FOR_ITER);

            // output file management
            int currentFileNumber = 0;
            int currentLine = 1;
            fw = new FileWriter(outputFilePath + FileSystems.getDefault().getSeparator() + "SameFileNameAccrosRev_NonPS_" + currentFileNumber + ".csv");
            fw.write("RevisionPid;OriginPid\n"); 

            // parsing result and writing conflicts
            while (qiter.hasNext()) {
                BusinessObjectWithSelect bows = (BusinessObjectWithSelect) qiter.next();
                String refPid = bows.getSelectData("physicalid");
                String originPid = bows.getSelectData("attribute[PLMReference.V_DerivedFrom]");
                String filename = bows.getSelectData("format[1].file");
                String streamDescriptor = bows.getSelectData("attribute[StreamDescriptors]");

                // Filtering of input query
                // Case of corrupted data where no file, jumping to another result
                if (filename.equals("") || streamDescriptor.equals("")) {
                    if(mVerboseMode) {
                        traceln("!!!!!!!!! Found corrupted data with no file, ignoring... " + refPid);
                    }
                    continue;
                }

                // Strip the format prefix up to '='
                String strActualFileName = filename.substring(filename.indexOf("=") + 1);
                
                BusinessObject originBo = new BusinessObject(originPid);
                // Checking if origin exists  
                if (originBo.exists(mainCtx)) {
                    String strOriginFileName = "";

                    FormatList formatList = originBo.getFormats(mainCtx);

                    for (int iIndex=0; iIndex<formatList.size(); iIndex++) {
                        Format format = (Format) formatList.get(iIndex);
                        if (format.getName().equals("1")) {
                            FileList fileList = originBo.getFiles(mainCtx, format.getName());

                            if (fileList.size() == 1) {
                                File file = (File) fileList.get(0);
                                strOriginFileName = file.getName();                            
                            }

                            break;
                        }
                    }

                    // Origin Filename: format=test.catanalysis  
                    String strOriginRealFileName = strOriginFileName.substring(strOriginFileName.indexOf("=") + 1);

                    // output only if filename are equal with same extension
                    if (strActualFileName.equals(strOriginRealFileName)) {
                        fw.write(refPid  + ";" + originPid + "\n"); 
                        currentLine++;

                        // Creating another file if csv exceeds PAGE_SIZE_FOR_ITER lines
                        if (currentLine > PAGE_SIZE_FOR_ITER) {                            
                            fw.close();
                            currentFileNumber++;
                            currentLine = 0;
                            fw = new FileWriter(outputFilePath + FileSystems.getDefault().getSeparator() + "SameFileNameAccrosRev_NonPS_" + currentFileNumber + ".csv");
                            fw.write("RevisionPid;OriginPid\n"); 
                        }
                    }
                }
            }   

            qiter.close();
            fw.close();

            mainCtx.commit();

        } catch (Exception exe) {
            if (mainCtx != null) {
                try {
                    mainCtx.abort();
                } catch (Exception e) {
                    //nop
                }
            }
            exe.printStackTrace();
            throw new Exception(": Execution failed." + exe);
        } finally {
            if(null != qiter) {
                qiter.close();
            }
            if(null != fw){
                fw.close();
            }            
        }
    }

    /**
     * Determines new filename of a List of XCADPSBaseRep
     */
    private void computeNewFileNames() throws Exception
    {
        if (mVerboseMode) {
            traceln("-> -> Compute New File name  !");
         }    

        // Cleared first so that infos from an earlier call are never passed to rename twice.
        renameInfos.clear();

        // The keys are copied into a list before iterating. HashMap order is unspecified, so the
        // order of the infos does not follow the input file.
        List<INavBusObject> refList = new ArrayList<INavBusObject>(navBusToExistingFileName.keySet()) ;
        
        Class<?> lifecycleServicesClass = Class.forName("com.lanvebex.lifecycle.services.LifecycleServices");
        // Looked up once, outside the loop, and invoked statically (null target) for each object
        // with the shared context and the old base name.
        Method renameFileBasenameMeth = lifecycleServicesClass.getMethod("renameFileBasename",Context.class, String.class);
        
        Iterator<INavBusObject> it = refList.iterator();
        while (it.hasNext()) {
            INavBusObject navBuso = it.next();
            
            String original_fileName = navBusToExistingFileName.get(navBuso);
            String new_basefileName = "";
            String extension = "";
            String original_basefileName = "";
            // Splits at the last dot: "bracket.v2.part" gives base "bracket.v2" and extension
            // "part". A name without a dot leaves both base and extension empty, so the empty
            // string is what gets passed to renameFileBasename.
            int i = original_fileName.lastIndexOf(".");
            if (i != -1) {
                original_basefileName = original_fileName.substring(0, i);
                extension = original_fileName.substring(i+1, original_fileName.length());
            }
            // The returned name is cast to String and stored as-is. A null return would make the
            // equals test below fail and queue a rename with a null base name.
            new_basefileName = (String) renameFileBasenameMeth.invoke(null,mainCtx, original_basefileName);
            if (mVerboseMode) {
                traceln("Pid: " + ((IOxIdentifiable)navBuso).getOxid().getPhysicalid() +" Old File name: " + original_basefileName + " New File name: " + new_basefileName);
             }
            // An info is added only when the returned name differs in content from the original.
            if(!original_basefileName.equals(new_basefileName))
            {
                // The info pairs the object with the new base name and the unchanged extension. An
                // object whose name comes back identical is left out.
                renameInfos.add(mStreamRenamingInfosBuilder.buildAuthoringStreamInfoForRenaming(navBuso, new_basefileName, extension));
            } 

        }   

        if (mVerboseMode) {
            traceln("-> -> New File names computation done !");
         }        
    }

    /**
     * Renames streams using the computed rename infos.
     */
    private void rename() throws Exception {

        if (mVerboseMode) {
            traceln("-> -> Rename starts  !");
         }    

        Context context = null;

        //Commit in a new Frame transaction
        try {
            // A frame context named after the JVM process id keeps the rename work separate from
            // the main context's own transactions.
            context = mainCtx.getFrameContext("RenameFileName_"+getCurrentProcessID());
            // The update flag is true here, unlike the read-only steps, because renameStream
            // writes changes.
            context.start(true);

            if(!renameInfos.isEmpty()) {
                // All renames are sent in one call inside one transaction, so a failure aborts the
                // whole batch rather than part of it.
                mStreamRenameServices.renameStream(context, renameInfos);
            }                     

        } catch (Exception exe) {
            // The context is closed here, so the finally block sees no active transaction and
            // skips the commit.
            if (context != null) {
                try {
                    context.abort();
                } catch (Exception e) {
                    //nop
                }
                context.close();
            }
            exe.printStackTrace();
            throw new Exception(": Rename failed." + exe);
        } finally {
            // After a failure the context has already been aborted and closed, so
            // isTransactionActive() is false and no commit happens. On success the rename is
            // committed, and the frame is closed even when the commit fails.
            if (context != null && context.isTransactionActive()) {
                try {
                    context.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new Exception(": Rename failed." + e);
                } finally {
                    context.close();
                }
            }
        }  

        if (mVerboseMode) {
            traceln("-> -> Rename successfully end  !");
         }        
    }
    /**
     * Traces message with level 1, which is always displayed
     * @param message
     */
    public void traceln(String message) {
        // Level 1 always passes the level test, so these messages print even when verbose mode is
        // off.
        traceln(1, message);
    }

    /**
     * Traces message with level 1, which is always displayed
     * @param message
     */
    public void trace(String message) {
        trace(1, message);
    }

    /**
     * Traces message followed by a new line
     * Displays if verbose mode is On or if the given level is 1 or lower
     * @param messageLevel
     * @param message
     */
    public void traceln(int messageLevel , String message) {
        // Level 1 and below always print; higher levels print only in verbose mode.
        if (mVerboseMode || messageLevel <= 1) {
            System.out.println(message);
        }
    }

    /**
     * Traces message
     * Displays if verbose mode is On or if the given level is 1 or lower
     * @param messageLevel
     * @param message
     */
    public void trace(int messageLevel , String message) {
        if (mVerboseMode || messageLevel <= 1) {            
            System.out.print(message);
        }
    }


    /**
     * Turns the pids read from the input file into navigation objects and asks the XCAD open
     * services for their authoring file info. It keeps the "Filename" entry of each result in
     * navBusToExistingFileName for computeNewFileNames.
     */
    private void getFileNames() throws Exception {
        if (mVerboseMode) {
           traceln("->  -> Running File name request  !");
        }
        Context context = null;
        navBusToExistingFileName.clear();

        try {
            // Works in its own frame context, so the read transaction here never touches the
            // shared context's state.
            context = mainCtx.getFrameContext("Rename_GetFileName_" + getCurrentProcessID());            
            context.start(false);

            // The set is copied into a list because the service takes a List.
            List oxidList = mOxidServices.getOxidsFromPids(context, new ArrayList<String>(referencesPID));

            // Each navigation object is stored as both key and value, which is the map shape
            // passed to getXCADAuthoringFileMD5AndFilename.
            Map oxidToNavBusMap = new HashMap();
            for (int i=0; i < oxidList.size(); i++) {
                INavBusObject navBusObj = mNavBusProvider.createNavBusObject(context, (Oxid) oxidList.get(i));
                oxidToNavBusMap.put(navBusObj, navBusObj);
            }

            HashMap fileInfos = null;
            // When no oxid resolved, the service is not called and fileInfos stays null, leaving
            // the filename map empty. computeNewFileNames then queues nothing.
            if (!oxidToNavBusMap.isEmpty()){
                fileInfos = mPrdXCADOpenServices.getXCADAuthoringFileMD5AndFilename(context, oxidToNavBusMap);            
            }

            if (fileInfos != null) {
                // Results are keyed by the same navigation objects, which are then reused as keys
                // in navBusToExistingFileName.
                for (Map.Entry entry : (Set<Map.Entry>) fileInfos.entrySet()){
                    INavBusObject navBusObj = (INavBusObject) entry.getKey();
                    HashMap fileInfo = (HashMap) entry.getValue();
                    if (fileInfo != null) {
                        // Only the "Filename" entry is kept. A missing entry stores null, which
                        // later fails in computeNewFileNames when lastIndexOf is called on it.
                        String fileName = (String) fileInfo.get("Filename");    
                        navBusToExistingFileName.put(navBusObj, fileName);
                    }
                }
            }

            if (mVerboseMode) {
                traceln("->  -> File name request done !");
            }                   

        } catch (Exception exe) {
            if (context != null) {
                try {
                    context.abort();
                } catch (Exception e) {
                    //nop
                }
            }
            exe.printStackTrace();
            throw new Exception(": Execution failed." + exe);
        } finally {
            // The transaction is aborted even on success because this step only reads. The context
            // is then shut down so that it is not reused.
            if(null !=context) {               
                try {
                    context.abort();
                    context.shutdown();
                } catch (Exception exce) {
                    exce.printStackTrace();
                }                
            }
        }
    }

    /**
     * Gets current process ID
     */
    private String getCurrentProcessID() {
        // The runtime name has the form "pid@host", so the text before '@' is taken; for example,
        // "12345@node1" gives "12345".
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        return jvmName.split("@")[0];
    }


}
