/*
 * Command-line maintenance tool that reads a config.properties file placed beside the running
 * code, then runs database dumps and weather-data jobs chosen by flags, reporting each outcome to
 * the console and to an appended log.txt. main calls init first, which fills the shared static
 * paths, MongoDB credentials and log writer that every later step reads. Each database backup
 * builds a shell command, runs it through command, and only if that succeeds calls mantenerBackups
 * to prune older dumps in the same folder. The timestamp fields are fixed once when the class
 * loads, so all dumps made in one run carry the same name stamp. conclude has to run last so
 * buffered log lines reach the file.
 */
package maintenance;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class Maintenance {
    /**
     * Printed in the startup banner on every run, including --help.
     */
    public static String version = "1.3";
    
    /**
     * Set from --debug only after init succeeds; debug() prints nothing while this is false.
     */
    public static boolean stateDebug = false;
    
    /**
     * Resolved against the directory holding the running code, not the working directory.
     */
    private static String logFile = "log.txt";
    private static String configFile = "config.properties";
    
    /**
     * Null until init succeeds, and log() writes to it without a check, so log must not be called
     * before init returns true.
     */
    private static BufferedWriter logWriter;
    
    /* variables de configuración */
    public static String pathPrivate = "";
    public static String pathPublic = "";
    
    /**
     * Read from MONGODB_USER and MONGODB_PASS, defaulting to empty when the keys are absent, and
     * placed straight into the mongodump command line.
     */
    public static String mongodbUser = "";
    public static String mongodbPass = "";
    
    /**
     * Captured at class load, so a run that spans midnight still names its files after the start
     * time.
     */
    public static Date startDate = new Date();
    
    /**
     * These zero-padded pieces are joined as yyyyMMdd-HHmmss to form backup file and folder names,
     * the layout mantenerBackups later parses back.
     */
    public static String thisYear = new SimpleDateFormat("yyyy").format(startDate);
    public static String thisMonth = new SimpleDateFormat("MM").format(startDate);
    public static String thisDay = new SimpleDateFormat("dd").format(startDate);
    /**
     * The W pattern gives the week of the month.
     */
    public static String thisWeek = new SimpleDateFormat("W").format(startDate);
    public static String thisHour = new SimpleDateFormat("HH").format(startDate);
    public static String thisMin = new SimpleDateFormat("mm").format(startDate);
    public static String thisSec = new SimpleDateFormat("ss").format(startDate);
    

    /**
     * Flags are independent, so several jobs can run in one call, always in the order diamante,
     * poseidon, division, rubi, clima, then the custom weather copy.
     */
    public static void main(String[] args) throws IOException {
        boolean used = false;
        
        System.out.println("Mantenedor del proyecto COMA, versión "+version+".");
        
        // --help prints usage and returns before the config is read or the log file is opened.
        if(Arrays.asList(args).indexOf("--help") != -1) {
            System.out.println("> Procedimientos con las bases de datos:");
            System.out.println("\t--diamante\n\t\tCrear un backup de la base de datos \"diamante\".");
            System.out.println("\t--division\n\t\tCrear un backup de la base de datos \"division\".");
            System.out.println("\t--poseidon\n\t\tCrear un backup de la base de datos \"poseidon\".");
            System.out.println("\t--rubi\n\t\tCrear un backup de la base de datos \"rubi\".");
            
            System.out.println("\n> Procedimiento general del clima:");
            System.out.println("\t--clima\n\t\tCrear copias de datos del clima en archivos formato XLS\n"
                    + "\t\ten una dirección pública del proyecto, y mantener la\n\t\tcantidad de registros de datos del clima.");
            
            System.out.println("\n> Generar copias de datos del clima personalizadas en formato XLS\n(todos los parámetros se necesitan):");
            System.out.println("\t--climaEst=EST#[-EST#[-EST#-...]]\n\t\tEspecificar los nombres técnicos de los sensores del clima\n\t\tseparados por guión (-).");
            System.out.println("\t--climaStart=DATETIME\n\t\tEspecificar el DATETIME de inicio de copia de datos.");
            System.out.println("\t--climaEnd=DATETIME\n\t\tEspecificar el DATETIME final de copia de datos.");
            System.out.println("\t--climaSufix=TEXT\n\t\tEspecificar el sufijo para el nombre final del archivo de copia.");
            
            System.out.println("\n> Debug:");
            System.out.println("\t--debug\n\t\tHabilitar debug.");
            return;
        }else{
            System.out.println("Utilizar el parámetro --help para obtener ayuda.");
        }
        
        // Must come before any job, because the jobs read pathPrivate and log() writes to the
        // writer that init opens.
        if(!init()) {
            System.out.println("Error: No se pudieron conseguir los datos de configuración. Revise el archivo de configuración config.properties.");
            return;
        }
        
        // Parsed after init, so only the jobs themselves can produce debug output.
        if(Arrays.asList(args).indexOf("--debug") != -1) {
            stateDebug = true;
        }
        
        if(Arrays.asList(args).indexOf("--diamante") != -1) {
            if(backupDiamante()) {
                log("Se ha creado un backup de \"diamante\" y mantenido los anteriores.");
            }else{
                log("Error: No se ha podido crear backup de \"diamante\".");
            }
            used = true;
        }
        if(Arrays.asList(args).indexOf("--poseidon") != -1) {
            if(backupPoseidon()) {
                log("Se ha creado un backup de \"poseidon\" y mantenido los anteriores.");
            }else{
                log("Error: No se ha podido crear backup de \"poseidon\".");
            }
            used = true;
        }
        if(Arrays.asList(args).indexOf("--division") != -1) {
            if(backupDivision()) {
                log("Se ha creado un backup de \"division\" y mantenido los anteriores.");
            }else{
                log("Error: No se ha podido crear backup de \"division\".");
            }
            used = true;
        }
        if(Arrays.asList(args).indexOf("--rubi") != -1) {
            if(backupRubi()) {
                log("Se ha creado un backup de \"rubi\" y mantenido los anteriores.");
            }else{
                log("Error: No se ha podido crear backup de \"rubi\".");
            }
            used = true;
        }
        // The standard weather copy and the record maintenance are both attempted, each logged
        // separately, even if the first one fails.
        if(Arrays.asList(args).indexOf("--clima") != -1) {
            if(Clima.backupClimaEstandar()) {
                log("Se han creado todos los backups estándar del clima.");
            }else{
                log("Error: No se han podido crear todos los backups estándar del clima.");
            }
            
            if(Clima.mantenerClima()) {
                log("Se ha realizado el mantenimiento de registros del clima.");
            }else{
                log("Error: No se ha podido realizar el mantenimiento de registros del clima.");
            }
            
            used = true;
        }
        // The custom weather copy needs all four options; the nested loops call backupClima once
        // for every combination of matching arguments, so repeating an option repeats the copy.
        for(String arg:args) {
            if(arg.contains("--climaEst=")) {
                // The offset 11 is the length of "--climaEst=", and 13 and 11 below match
                // "--climaStart=" and "--climaEnd="; for example "--climaEst=EST1-EST2" yields the
                // names EST1 and EST2.
                String[] sts = arg.substring(11).split("-");
                for(String startArg:args) {
                    if(startArg.contains("--climaStart=")) {
                        String init = startArg.substring(13);
                        for(String endArg:args) {
                            if(endArg.contains("--climaEnd=")) {
                                String end = endArg.substring(11);
                                for(String sufixArg:args) {
                                    if(sufixArg.contains("--climaSufix=")) {
                                        String sufix = sufixArg.substring(13);
                                        if(Clima.backupClima("custom", sts, init, end, sufix)) {
                                            log("Se han creado todos los backups personalizados del clima.");
                                        }else{
                                            log("Error: No se han podido crear todos los backups personalizados del clima.");
                                        }
                                        used = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // used stays false when no job flag matched, including the case where only some of the
        // custom weather options were given.
        if(!used){
            System.out.println("No se han especificado parámetros para procesar.");
        }
        
        // Reached only after a successful init, so the log writer is always open here.
        conclude();
    }
    
    /**
     * Returns false instead of throwing, and main then stops before any job runs.
     */
    public static boolean init() {
        try {
            // For a JAR this is the JAR's own path and for a classes directory the directory
            // itself; URL decoding turns escapes such as %20 back into spaces.
            String path = Maintenance.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            
            String decodedPath = URLDecoder.decode(path, "UTF-8");

            // Cutting after the last slash keeps the trailing slash, so /opt/app/maint.jar becomes
            // /opt/app/ and the config is read from /opt/app/config.properties.
            decodedPath = decodedPath.substring(0, decodedPath.lastIndexOf("/") + 1);

            Properties res = new Properties();
            try (FileInputStream configStream = new FileInputStream(decodedPath + configFile)) {
                res.load(configStream);
            }

            // PATH_PUBLIC and PATH_PRIVATE must both be present and non-empty, because the slash
            // checks below read their last character; otherwise init returns false.
            if(!res.isEmpty()) {
                pathPublic = res.getProperty("PATH_PUBLIC");
                pathPrivate = res.getProperty("PATH_PRIVATE");
                mongodbUser = res.getProperty("MONGODB_USER", "");
                mongodbPass = res.getProperty("MONGODB_PASS", "");
            }
            
            // Forcing a trailing slash lets callers append subfolders such as "diamante/"
            // directly.
            if(pathPublic.charAt(pathPublic.length() - 1) != '/') {
                pathPublic = pathPublic + "/";
            }
            if(pathPrivate.charAt(pathPrivate.length() - 1) != '/') {
                pathPrivate = pathPrivate + "/";
            }
            
            // Opened in append mode so entries accumulate across runs; it is opened last, so a
            // config failure leaves logWriter null.
            logWriter = new BufferedWriter(new FileWriter(decodedPath + logFile, true));
            
            return true;
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }
    
    /**
     * Closing flushes the buffered writer, so without this call recent log lines may never reach
     * log.txt.
     */
    public static void conclude() {
        if(logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException ex) {
                Logger.getLogger(Maintenance.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Writes the same timestamped line to stdout and to log.txt; a write failure is reported
     * through java.util.logging and not rethrown, so the job continues.
     */
    public static void log(String evento) {
        try {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            System.out.println(now + " - " + evento);
            logWriter.write(now + " - " + evento);
            logWriter.newLine();
        } catch (IOException ex) {
            Logger.getLogger(Maintenance.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Console only; debug lines are never written to log.txt.
     */
    public static void debug(String data) {
        if(stateDebug) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            System.out.println(now + " - Debug: " + data);
        }
    }
    
    /**
     * Runs the command through /bin/bash -c and reports success only for exit status 0; its output
     * streams are never read, and any exception, including an interrupted wait, yields false.
     */
    public static boolean command2(String cmd) {
        try {
            Process runtimeProcess = Runtime.getRuntime().exec(new String[]{"/bin/bash", "-c", cmd});
            int status = runtimeProcess.waitFor();
            
            if(status != 0) {
                return false;
            }
            
            return true;
        }catch(Exception e) {
            return false;
        }
    }
    
    /**
     * Success means the shell exited with 0; any exception is printed and turned into false.
     */
    public static boolean command(String cmd, String mysqlPass) {
        try {
            ProcessBuilder builder = new ProcessBuilder("bash", "-c", cmd);
            // La contraseña va en MYSQL_PWD, que leen mysql y mysqldump, y no en la lista de procesos.
            if(mysqlPass != null) {
                // When mysqlPass is null, the child inherits whatever MYSQL_PWD the parent
                // environment already has.
                builder.environment().put("MYSQL_PWD", mysqlPass);
            }
            Process process = builder.start();
            
            // stderr is echoed line by line until the process closes it, before waitFor; stdout is
            // not read here, which suits the dump commands whose output the shell redirects to a
            // file.
            BufferedReader stdError = new BufferedReader(new 
            InputStreamReader(process.getErrorStream()));
            
            String s = null;
            while ((s = stdError.readLine()) != null) {
                System.err.println(s); 
            }
            
            int exitCode = process.waitFor();
            
            return exitCode == 0;
            
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * The dump and the pruning share one folder and prefix; && means pruning runs only after a
     * successful dump, so a failed dump never removes older copies.
     */
    public static boolean backupDiamante() {
        String db = System.getenv("DIAMANTE_NAME");
        String mysqlUser = System.getenv("DB_SQL_USER");
        String mysqlPass = System.getenv("DB_SQL_PASSWORD");
        String mysqlHost = System.getenv("DB_DNS");
        
        String folder = Maintenance.pathPrivate+"diamante/";
        String prefix = "dia";
        return Maintenance.backupDatabaseMySQL(db, folder, prefix, mysqlHost, mysqlUser, mysqlPass) 
                && Maintenance.mantenerBackups(true, folder, prefix);
    }
    
    /**
     * Same flow as backupDiamante with its own database name variable, folder and prefix.
     */
    public static boolean backupDivision() {
        String db = System.getenv("DIVISION_NAME");
        String mysqlUser = System.getenv("DB_SQL_USER");
        String mysqlPass = System.getenv("DB_SQL_PASSWORD");
        String mysqlHost = System.getenv("DB_DNS");
        
        String folder = Maintenance.pathPrivate+"division/";
        String prefix = "div";
        return Maintenance.backupDatabaseMySQL(db, folder, prefix, mysqlHost, mysqlUser, mysqlPass) 
                && Maintenance.mantenerBackups(true, folder, prefix);
    }
    
    /**
     * Unlike the other MySQL backups, the database name is fixed and the host and credentials come
     * from separate variables.
     */
    public static boolean backupPoseidon() {
        String db = "poseidon";
        String mysqlUser = System.getenv("POSEIDON_SQL_USER");
        String mysqlPass = System.getenv("POSEIDON_SQL_PASSWORD");
        String mysqlHost = System.getenv("POSEIDON_DNS");
        
        String folder = Maintenance.pathPrivate+"poseidon/";
        String prefix = "pos";
        return Maintenance.backupDatabaseMySQL(db, folder, prefix, mysqlHost, mysqlUser, mysqlPass) 
                && Maintenance.mantenerBackups(true, folder, prefix);
    }
    
    public static boolean backupDatabaseMySQL(String db, String folder, String prefix, String mysqlHost, String mysqlUser, String mysqlPass) {
        // The shell redirection writes the dump to a name such as dia-yyyyMMdd-HHmmss.zip under
        // the target folder, the layout mantenerBackups parses; the password travels through the
        // environment, not the command line.
        String cmd = "mysqldump --host="+mysqlHost+" --user="+mysqlUser+" "+db+" > "+folder+prefix+"-"+thisYear+thisMonth+thisDay+"-"+thisHour+thisMin+thisSec+".zip";
        if(!Maintenance.command(cmd, mysqlPass)) {
            Maintenance.debug("El comando \"mysqldump\" devolvió estado diferente de 0.");
            return false;
        }
        return true;
    }
    
    /**
     * isMysql is false so pruning matches entries by prefix alone, because mongodump writes a
     * directory with no .zip suffix.
     */
    public static boolean backupRubi() {
        String db = "rubi";
        
        String folder = Maintenance.pathPrivate+"rubi/";
        String prefix = "mon";
        return Maintenance.backupDatabaseMongoDB(db, folder, prefix) 
                && Maintenance.mantenerBackups(false, folder, prefix);
    }
    
    public static boolean backupDatabaseMongoDB(String db, String folder, String prefix) {

        // -o makes mongodump write into a directory named prefix-yyyyMMdd-HHmmss; no password is
        // passed through the environment, so null goes to command.
        String cmd = "mongodump -d "+db+" -u "+Maintenance.mongodbUser+" -p "+Maintenance.mongodbPass+" -o "+folder+prefix+"-"+thisYear+thisMonth+thisDay+"-"+thisHour+thisMin+thisSec;
        if(!Maintenance.command(cmd, null)) {
            Maintenance.debug("El comando \"mongodump\" devolvió estado diferente de 0.");
            return false;
        }
        return true;
    }
    
    /**
     * Groups older backups by year and month and keeps only the one with the highest day in each
     * month, deleting the others; it returns false at the first failed deletion, leaving the rest
     * of that pass untouched.
     */
    public static boolean mantenerBackups(boolean isMysql, String folderDir, String prefix) {
        HashMap m= new HashMap(); 
        
        Calendar cal = Calendar.getInstance();
        int thisYearN = cal.get(Calendar.YEAR);
        int thisMonthN = cal.get(Calendar.MONTH) + 1;
        
        File folder = new File(folderDir);
        File[] files = folder.listFiles();
        
        Maintenance.debug("mantenerBackups(\""+folderDir+"\", \""+prefix+"\")");
        
        for (File file : files) {
            String fileName = file.toString();
            // Keeps only the name after the last slash, so the prefix and suffix checks ignore the
            // folder path.
            fileName = fileName.substring(fileName.lastIndexOf("/")+1);
            if(fileName.startsWith(prefix) && (!isMysql || fileName.endsWith(".zip"))) {
                // A name such as dia-yyyyMMdd-HHmmss.zip becomes yyyyMMdd-HHmmss, split into the
                // date part and the time part.
                fileName = fileName.replace(prefix+ "-", "").replace(".zip", "");
                String date = fileName.split("-")[0];
                String time = fileName.split("-")[1];
                
                int year = Integer.parseInt(date.substring(0,4));
                int month = Integer.parseInt(date.substring(4,6));
                int day = Integer.parseInt(date.substring(6));
                
                // Solo se depuran los backups anteriores al mes pasado
                if((year == thisYearN && month < thisMonthN - 1) || 
                        (year == thisYearN-1 && ((thisMonthN == 1 && month < 12) || (thisMonthN > 1)))
                        || (year < thisYearN - 1)) {
                    
                    // Each entry holds the File and its day, which is all the selection below
                    // needs.
                    HashMap hash = new HashMap();
                    
                    hash.put("file", file);
                    hash.put("day", day);
                    
                    // The key is the yyyyMM prefix of the date part, so all backups from one month
                    // land in one list.
                    if(m.get(date.substring(0,6)) == null) {
                        //No hay valor para el mes, agregar nuevo valor
                        Vector vector = new Vector();
                        vector.addElement(hash);
                        m.put(date.substring(0,6), vector);
                    }else{
                        //Ya existe el mes
                        Vector vector = (Vector)m.get(date.substring(0,6));
                        vector.addElement(hash);
                        m.put(date.substring(0,6), vector);
                    }
                    
                }
                
            }
        }

        Iterator iterator = m.keySet().iterator(); 
        while(iterator.hasNext()) {
           String key = (String)iterator.next();  
           Vector vector = (Vector)m.get(key);
           
           // Index of the entry with the highest day; the strict comparison keeps the first one
           // found on ties, in listFiles order.
           int max = 0;
           
           // For days 5, 28 and 14 in one month, max ends at index 1, so the files from days 5 and
           // 14 are deleted and day 28 stays.
           for(int i=0; i< vector.size(); i++) {
               HashMap hash = (HashMap) vector.get(i);
               
               HashMap hashTemp = (HashMap) vector.get(max);
               
               if((int) hash.get("day") > (int) hashTemp.get("day")){
                   max = i;
               }
           }
           
           for(int i=0; i< vector.size(); i++) {
               if(i != max) {
                   //Eliminar los demás archivos
                   HashMap hash = (HashMap) vector.get(i);
                   File file = (File)hash.get("file");
                   // mongodump output is a directory, so it is removed recursively through Commons
                   // IO; plain dump files use File.delete.
                   if(file.isDirectory()) {
                       try {
                            FileUtils.deleteDirectory(file);
                            debug("carpeta eliminada: " + file.toString());
                        }catch(Exception ex) {
                            log("Error: no se pudo eliminar la carpeta de backup en el mantenimiento: " + file.toString());
                            return false;
                        }
                   }else {
                        if(file.delete()) {
                            debug("archivo eliminado: " + file.toString());
                        }else{
                            log("Error: no se pudo eliminar un archivo de backup en el mantenimiento: " + file.toString());
                            return false;
                        }
                   }
               }
           }
           
        }
        
        // Also reached when no backup qualified for pruning.
        return true;
    }
}
