/*
 * Runs an OGA analysis set up by a Properties object. Input comes either from the first sheet of
 * an Excel workbook or from experiments stored in an Oracle database. executeOGA(Properties) takes
 * the Excel path when Excel.File is non-blank and the database path otherwise. Both paths look up
 * the requesting user, register the RNAI_INDEX_POOL pool for the chosen instance and attach log4j
 * file appenders. Then, for each experiment, they build a data source with gene-symbol and well
 * exclusion resolvers, read its data and run an OraCalculateThread in-line with the selected
 * output listeners.
 */
package pelbetor.ri.sirna.oga.main;

import pelbetor.ri.excel.ExcelUtils;
import pelbetor.ri.ldap.ActiveDirectoryLookup;
import pelbetor.ri.ldap.PersonRecordIF;
import pelbetor.ri.oracle.OraConnectionManager;
import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.alg.DefinedReferenceSetGenerator;
import pelbetor.ri.sirna.oga.data.ExcelSourceExperiment;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.ExperimentFactory;
import pelbetor.ri.sirna.oga.exclude.ExcludedByWell;
import pelbetor.ri.sirna.oga.exclude.ExclusionResolverByGeneSymbol;
import pelbetor.ri.sirna.oga.exclude.OncologyDefaultExclusionResolverByGeneSymbol;
import pelbetor.ri.sirna.oga.io.input.ExcelInputSource;
import pelbetor.ri.sirna.oga.io.input.RNAiDataSource;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.io.output.EmailNotifier;
import pelbetor.ri.sirna.oga.io.output.RNAiOGAOutputter;
import pelbetor.ri.sirna.oga.io.output.TabDelimitedOutputter;
import pelbetor.ri.util.ExtString;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Has no fields; every setting for a run comes from the Properties handed to executeOGA.
 */
public class OGAMain {


    public OGAMain() {
    }

    /**
     * Any failure to open or parse the file, including a missing file, surfaces as an
     * IllegalArgumentException that names the file.
     */
    public void executeOGA (File propertyFile) throws Exception {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(propertyFile)) {
            properties.load(reader);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to read parameter file " + propertyFile);
        }
        executeOGA(properties);
    }


    public void executeOGA (Properties properties) throws Exception {

        // hasTrimmedLength is false for an absent value or one of only spaces, so either case
        // falls through to database mode.
        String inputExcel = properties.getProperty("Excel.File");
        if (ExtString.hasTrimmedLength(inputExcel)) {
            executeOGAFromExcel(properties);
        } else {
            executeOGAFromDB(properties);
        }
    }


    /**
     * Executes the OGA code with Excel input files
     */
    public void executeOGAFromExcel (Properties properties) throws Exception {


        // The flag is true only when the value equals one of the listed words, ignoring case; the
        // default "false" matches none, so console logging stays off unless asked for.
        boolean logToConsole           = ExtString.anyIsEqualIgnoreCase(new String[]{"true", "t", "Y", "yes", "ok"},
                                                                        properties.getProperty("log_to_console", "false"));
        // The resolved person is passed to every OraCalculateThread; a failed lookup stops the run
        // before any pool, workbook or log file is touched.
        PersonRecordIF requestedBy     = new ActiveDirectoryLookup().lookup(properties.getProperty("pelbetor_login"));
        if (requestedBy == null) throw new IllegalArgumentException("Unable to retrieve user");

        // Upper-casing lets "test" or "Test" select TEST, and an absent value means PROD; any
        // other name aborts before the workbook is read.
        String instance = properties.getProperty("instance", "prod").toUpperCase();
        if (instance.equals("PROD")) {
            OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL, "jdbc:oracle:thin:rnai_index/<PASSWORD>@prod-db.example:1521:rnaiprod.example");
        } else if (instance.equals("TEST")) {
            OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL,"jdbc:oracle:thin:rnai_index/<PASSWORD>@test-db.example:1521:rnaitest.example");
        } else if (instance.equals("DEV")) {
            OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL, "jdbc:oracle:thin:rnai_index/<PASSWORD>@dev-db.example:1521:rnaidev.example");
        } else {
            throw new IllegalArgumentException("No valid RNAi instance provided");
        }



        // Holds one ExcelSourceExperiment per POC column, numbered from 1 in the order they are
        // added.
        List<ExcelSourceExperiment> experiments = new ArrayList<>();

        String inputExcel              = properties.getProperty("Excel.File");
        Workbook wb = null;
        try {
            // A read failure is only printed here; the null check below turns it into an
            // IOException.
            wb = ExcelUtils.readWorkbook(inputExcel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (wb == null) throw new IOException("No valid input Excel file provided");

        // Only the first sheet is used, and its row 0 is treated as the header row that names
        // experiments.
        String sheetName = wb.getSheetName(0);
        Map<Integer, ExcelInputSource.ColumnType> columnNum2TypeMapping = new HashMap<>();
        Map<ExcelInputSource.ColumnType, Integer> columnType2NumMapping = new HashMap<>();
        // Keys of the form Excel.Column.<TYPE> assign a column to a type; keys whose suffix
        // fromString does not recognise are skipped. Properties iterates in hash order, not file
        // order.
        for (Object propertyName : properties.keySet()) {
            String property = propertyName.toString();
            if (property.startsWith("Excel.Column.")) {
                ExcelInputSource.ColumnType columnType = ExcelInputSource.ColumnType.fromString(property.replaceFirst("Excel\\.Column\\.", ""));
                if (columnType != null) {
                    String value = properties.getProperty(property);
                    switch (columnType) {
                        case POC:
                            // The POC value is a comma list with spaces around commas ignored,
                            // e.g. "C, E" gives ["C", "E"].
                            String[] pocValues = value.split("\\s*,\\s*");
                            for (String pocValue : pocValues) {
                                if (!ExtString.isAInteger(pocValue))
                                    pocValue = pocValue.toUpperCase().charAt(0) - 'A' + "";
                                int    pocColumnNum = ExtString.toInteger(pocValue);
                                // The name joins sheet and header text, e.g. sheet "Data" with
                                // header "Plate1" gives "Data.Plate1"; the header cell must hold
                                // text.
                                String expName      = sheetName + "." + wb.getSheet(sheetName).getRow(0).getCell(pocColumnNum).getStringCellValue();
                                // Numbering follows the key iteration order above, so with several
                                // POC keys the numbers need not match their order in the file.
                                experiments.add(new ExcelSourceExperiment(experiments.size() + 1, expName, sheetName, pocColumnNum));
                            }
                            break;
                        default:
                            // Numeric values are used as given, so they must already be
                            // zero-based; letters go through the same first-character conversion
                            // as POC.
                            if (!ExtString.isAInteger(value))
                                value = value.toUpperCase().charAt(0) - 'A' + "";

                            // Both maps are filled together: ExcelInputSource uses number-to-type,
                            // while the reference-set step below uses type-to-number to find
                            // COMPOUNDID.
                            columnNum2TypeMapping.put(new Integer(value), columnType);
                            columnType2NumMapping.put(columnType, new Integer(value));
                    }
                }
            }
        }

        String outputDir = properties.getProperty("out_file_dir");
        File outputDirFile = null;
        // Without out_file_dir no TabDelimitedOutputter is attached, so results are not written to
        // files.
        if (ExtString.hasTrimmedLength(outputDir)) {
            outputDirFile = new File(outputDir);
            if (!outputDirFile.isDirectory() && !outputDirFile.mkdirs()) {
                throw new IOException("Unable to create output file " + outputDirFile);
            }
        }

        // In Excel mode this single options object is shared by every experiment's source,
        // resolvers and thread; database mode makes a new one per experiment.
        CalculationOptions calculationOptions    = new CalculationOptions();
        String log = properties.getProperty("log_file");
        File logFile = null;
        if (ExtString.hasTrimmedLength(log)) logFile = new File(log);
        // Drops the appender named "console" from the "oga" logger unless log_to_console was set.
        if (!logToConsole) Logger.getLogger("oga").removeAppender("console");
        if (logFile != null) {
            RollingFileAppender ra = new RollingFileAppender();
            // setFile(path, append=false, bufferedIO=false, bufferSize) truncates an existing log
            // at the start of each run.
            ra.setFile(logFile.getAbsolutePath(), false, false, -1);
            ra.setLayout(new PatternLayout("%d{dd MMM yyyy HH:mm:ss}- %m %n"));
            Logger.getLogger("oga").addAppender(ra);
            RollingFileAppender ra2 = new RollingFileAppender();
            // Entries logged to "bad_entries" go to a sibling file, e.g. run.log gives
            // run.log.bad.
            ra2.setFile(new File(logFile.getAbsolutePath() + ".bad").getAbsolutePath(), false, false,-1);
            ra2.setLayout(new PatternLayout("%d{dd MMM yyyy HH:mm:ss}- %m %n"));
            Logger.getLogger("bad_entries").addAppender(ra2);
        }


        for (ExcelSourceExperiment experiment : experiments) {
            // Each experiment gets a fresh source over the already loaded workbook. Both exclusion
            // resolvers are attached before readData is called.
            ExcelInputSource source = new ExcelInputSource(wb, new File(inputExcel), columnNum2TypeMapping, calculationOptions);
            ExclusionResolverByGeneSymbol exclusionResolverByGeneSymbol = new OncologyDefaultExclusionResolverByGeneSymbol(calculationOptions);
            source.addRNAiExclusionResolver(exclusionResolverByGeneSymbol);
            ExcludedByWell excludedByWell = new ExcludedByWell(calculationOptions);
            source.addRNAiExclusionResolver(excludedByWell);
            source.readData(experiment);

            OraCalculateThread oraCalculateThread = new OraCalculateThread(source, calculationOptions, requestedBy);

            // This optional column marks compounds as reference-set members. The branch also needs
            // Excel.Column.COMPOUNDID to be configured, because its index is read from the type
            // map.
            if (properties.containsKey("Excel.Column.REFERENCESET")) {
                String value = properties.getProperty("Excel.Column.REFERENCESET");
                if (!ExtString.isAInteger(value))
                    value = value.toUpperCase().charAt(0) - 'A' + "";
                int refsetColNum = ExtString.toInteger(value);
                int compoundIDColNum = columnType2NumMapping.get(ExcelInputSource.ColumnType.COMPOUNDID);
                DefinedReferenceSetGenerator refSetGenerator = new DefinedReferenceSetGenerator();
                for (Row row : wb.getSheet(experiment.getSheetName())) {
                    String compoundID = ExcelUtils.getCellStringValue(row, compoundIDColNum);
                    String isRefsetMember = ExcelUtils.getCellStringValue(row, refsetColNum);
                    if (ExtString.hasLength(compoundID) && ExtString.hasLength(isRefsetMember)) {
                        // A row counts when its trimmed, upper-cased flag starts with Y, such as
                        // "yes" or "y", and its ID is digits#digits, such as "12345#2"; a text
                        // header row fails the pattern.
                        if (isRefsetMember.trim().toUpperCase().startsWith("Y") && compoundID.matches("[0-9]+#[0-9]+"))
                            refSetGenerator.addReferenceSetMember(compoundID);
                    }
                }
                // Only a non-empty set replaces the thread's generators, and the same generator
                // serves both the per-plate and the full reference set.
                if (refSetGenerator.getReferenceSetMembers().size() > 0) {
                    oraCalculateThread.setPlateReferenceSetGenerator(refSetGenerator);
                    oraCalculateThread.setFullReferenceSetGenerator(refSetGenerator);
                }
            }

            List<CalculateListenerIF> listeners = new ArrayList<>();
            if (outputDirFile != null) listeners.add(new TabDelimitedOutputter(outputDirFile));
            for (CalculateListenerIF listener : listeners) oraCalculateThread.addListener(listener);
            // run() is called directly rather than start(), so each calculation finishes on this
            // thread before the next experiment begins.
            oraCalculateThread.run();
        }
    }

    /**
     * Executes the OGA code with DB inputs
     */
    public void executeOGAFromDB(Properties properties) throws Exception {

        boolean          saveResults     = ExtString.anyIsEqualIgnoreCase(new String[]{"true", "t", "Y", "yes", "ok"}, properties.getProperty("save", "false"));
        boolean          logToConsole     = ExtString.anyIsEqualIgnoreCase(new String[]{"true", "t", "Y", "yes", "ok"}, properties.getProperty("log_to_console", "false"));
        boolean          emailNotifications    = ExtString.anyIsEqualIgnoreCase(new String[]{"true", "t", "Y", "yes", "ok"}, properties.getProperty("email_notifications", "false"));
        boolean          debugMode    = ExtString.anyIsEqualIgnoreCase(new String[]{"true", "t", "Y", "yes", "ok"}, properties.getProperty("debug_mode", "false"));
        PersonRecordIF   requestedBy     = new ActiveDirectoryLookup().lookup(properties.getProperty("pelbetor_login"));

        if (requestedBy == null) throw new IllegalArgumentException("Unable to retrieve user");



        // Saving is limited to members of the dl-rnai-admin-team group, and this is checked before
        // any directory, pool or connection is set up.
        if (saveResults && !(new ActiveDirectoryLookup().isGroupMember("dl-rnai-admin-team", requestedBy))) throw new IllegalArgumentException("Only members of the RNAi Admin team can save analysis results");

        String outputDir = properties.getProperty("out_file_dir");
        File outputDirFile = null;
        if (ExtString.hasTrimmedLength(outputDir)) {
            outputDirFile = new File(outputDir);
            if (!outputDirFile.isDirectory() && !outputDirFile.mkdirs()) {
                throw new IOException("Unable to create output file " + outputDirFile);
            }
        }

        // Any run of non-digits separates IDs, e.g. "101, 102;103" gives 101, 102 and 103; only
        // pieces that isAInteger accepts are kept.
        String[] pExpIDs = properties.getProperty("input_exp_ids", "").split("\\D+");
        List<Integer> experimentIDs = new ArrayList<>();
        for (String pExpID : pExpIDs) {
            if (ExtString.isAInteger(pExpID)) experimentIDs.add(new Integer(pExpID));
        }
        if (experimentIDs.isEmpty()) throw new IllegalArgumentException("No experiment IDs provided");


        String log = properties.getProperty("log_file");
        File logFile = null;
        if (ExtString.hasTrimmedLength(log)) logFile = new File(log);
        String instance = properties.getProperty("instance", "prod").toUpperCase();
        ((OraConnectionManager) OraConnectionManager.getInstance()).setDefaultCacheProperty("AbandonedConnectionTimeout", "1800");
        if (instance.equals("PROD")) {
            OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL, "jdbc:oracle:thin:rnai_index/<PASSWORD>@prod-db.example:1521:rnaiprod.example");
        } else if (instance.equals("TEST")) {
            OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL,"jdbc:oracle:thin:rnai_index/<PASSWORD>@test-db.example:1521:rnaitest.example");
        } else if (instance.equals("DEV")) {
            OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL, "jdbc:oracle:thin:rnai_index/<PASSWORD>@dev-db.example:1521:rnaidev.example");
        } else {
            throw new IllegalArgumentException("No valid RNAi instance provided");
        }


        if (!logToConsole) Logger.getLogger("oga").removeAppender("console");
        if (logFile != null) {
            RollingFileAppender ra = new RollingFileAppender();
            ra.setFile(logFile.getAbsolutePath(), false, false, -1);
            ra.setLayout(new PatternLayout("%d{dd MMM yyyy HH:mm:ss}- %m %n"));
            Logger.getLogger("oga").addAppender(ra);
            RollingFileAppender raNotify = new RollingFileAppender();
            // The "analysis" logger writes to a file ending in .analysis.log, with the message
            // before the timestamp.
            raNotify.setFile(new File(logFile.getAbsolutePath() + ".analysis.log").getAbsolutePath(), false,false,-1);
            raNotify.setLayout(new PatternLayout("%m %d{dd MMM yyyy HH:mm:ss}%n"));
            Logger.getLogger("analysis").addAppender(raNotify);
            RollingFileAppender ra2 = new RollingFileAppender();
            ra2.setFile(new File(logFile.getAbsolutePath() + ".bad").getAbsolutePath(), false, false,-1);
            ra2.setLayout(new PatternLayout("%d{dd MMM yyyy HH:mm:ss}- %m %n"));
            Logger.getLogger("bad_entries").addAppender(ra2);
        }


        Connection conn = null;
        try {
            // One connection is used to load every requested experiment; the finally block
            // releases it even when a calculation throws.
            conn = new OraSQLManager().getConnection(Constants.RNAI_INDEX_POOL);
            List<Experiment> experiments = new ExperimentFactory().getExperiments(conn, experimentIDs);
            for (Experiment experiment : experiments) {
                // Listeners are rebuilt per experiment in a fixed order: file output, then
                // database saving, then email.
                List<CalculateListenerIF> listeners = new ArrayList<>();
                if (outputDirFile != null) listeners.add(new TabDelimitedOutputter(outputDirFile));
                // The third argument is the inverse of debug_mode.
                if (saveResults) listeners.add(new RNAiOGAOutputter(Constants.RNAI_INDEX_POOL,false, !debugMode));
                if (emailNotifications) listeners.add(new EmailNotifier(requestedBy));

                // Unlike the Excel path, each experiment gets its own options object, which its
                // resolvers and thread share.
                CalculationOptions calculationOptions    = new CalculationOptions();
                SIRNASourceIF source = new RNAiDataSource(calculationOptions);
                ((RNAiDataSource) source).setDebugFileDirectory(properties.getProperty("debug_file_dir"));
                ExclusionResolverByGeneSymbol exclusionResolverByGeneSymbol = new OncologyDefaultExclusionResolverByGeneSymbol(calculationOptions);
                source.addRNAiExclusionResolver(exclusionResolverByGeneSymbol);
                ExcludedByWell excludedByWell = new ExcludedByWell(calculationOptions);
                source.addRNAiExclusionResolver(excludedByWell);
                source.readData(experiment);
                OraCalculateThread oraCalculateThread = new OraCalculateThread(source, calculationOptions, requestedBy);


                for (CalculateListenerIF listener : listeners) oraCalculateThread.addListener(listener);
                oraCalculateThread.run();
            }
        } finally {
            OraSQLManager.closeResources(conn);

        }
    }

    public static void main(String[] args) throws Exception {

        // With no arguments, the bundled example_input.properties is loaded from the classpath,
        // and any failure becomes an IllegalArgumentException.
        if (args.length == 0) {
            Properties properties = new Properties();
            try (InputStream in = OGAMain.class.getClassLoader().getResource("example_input.properties").openStream()) {
                properties.load(in);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalArgumentException(e);
            }
             new OGAMain().executeOGA(properties);
        } else {
            // Otherwise the first argument is taken as a properties file path, and any further
            // arguments are ignored.
            new OGAMain().executeOGA(new File(args[0]));
        }
    }


}
