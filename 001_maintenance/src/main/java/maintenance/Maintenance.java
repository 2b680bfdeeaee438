package maintenance;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Mantenedor del proyecto: backups de bases de datos y de datos del clima.
 */
public class Maintenance {
    
    // Atributo para la versión y control de la clase.
    public static String version = "1.3";
    // Atributos actuales para la clase.
    public static boolean stateDebug = false;
    /**
     * Both names are resolved in init against the folder that holds the jar or class files, not
     * against the working directory.
     */
    private static String logFile = "log.txt";
    private static String configFile = "config.properties";
    /**
     * Stays null until init succeeds, so log must not be called before that. The file is opened in
     * append mode.
     */
    private static BufferedWriter logWriter;
    // Variables utilizadas globales
    public static String pathPrivate = "";
    /**
     * After init both paths end with '/', which every concatenation below relies on.
     */
    public static String pathPublic = "";
    public static String mongodbUser = "";
    public static String mongodbPass = "";
    
    // Variables de fechas y horas utilizadas al crear archivos.
    public static Date startDate = new Date();
    /**
     * Every timestamp derives from the single startDate taken when the class loads. All files and
     * ranges of one run therefore share the same instant, even if the run crosses a minute. All
     * fields are zero-padded except W, the week of the month, which is a single digit.
     */
    public static String thisYear = new SimpleDateFormat("yyyy").format(startDate);
    public static String thisMonth = new SimpleDateFormat("MM").format(startDate);
    public static String thisDay = new SimpleDateFormat("dd").format(startDate);
    public static String thisWeek = new SimpleDateFormat("W").format(startDate);
    public static String thisHour = new SimpleDateFormat("HH").format(startDate);
    public static String thisMin = new SimpleDateFormat("mm").format(startDate);
    public static String thisSec = new SimpleDateFormat("ss").format(startDate);
    
    /**
     * Metodo principal.
     * @param args : parámetros de línea de comandos.
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {

        // Set by any action that runs. If nothing sets it, a notice is printed at the end.
        boolean used = false;
        System.out.println("Mantenedor del proyecto COMA, versión " + version + ".");
        
        // Evaluación de existencia de parámetro --help para imprimir ayuda (también evita funcionamiento).
        if (Arrays.asList(args).indexOf("--help") != -1) {
            System.out.println("> Procedimientos con las bases de datos:");
            System.out.println("\t--diamante\n\t\tCrear un backup de la base de datos \"diamante\".");
            System.out.println("\t--division\n\t\tCrear un backup de la base de datos \"division\".");
            System.out.println("\t--poseidon\n\t\tCrear un backup de la base de datos \"poseidon\".");
            System.out.println("\t--rubi\n\t\tCrear un backup de la base de datos \"rubi\".");
            System.out.println("\n> Procedimiento general del clima:");
            System.out.println("\t--clima\n\t\tCrear copias de datos del clima en archivos formato XLS\n\t\t" +
                    "en una dirección pública del proyecto, y mantener la\n\t\tcantidad de registros de datos del clima.");
            System.out.println("\n> Generar copias de datos del clima personalizadas en formato XLS\n" +
                    "(todos los parámetros se necesitan):");
            System.out.println("\t--climaEst=EST#[-EST#[-EST#-...]]\n\t\tEspecificar los nombres técnicos de los sensores del clima\n\t\tseparados por guión (-).");
            System.out.println("\t--climaStart=DATETIME\n\t\tEspecificar el DATETIME de inicio de copia de datos.");
            System.out.println("\t--climaEnd=DATETIME\n\t\tEspecificar el DATETIME final de copia de datos.");
            System.out.println("\t--climaSufix=TEXT\n\t\tEspecificar el sufijo para el nombre final del archivo de copia.");
            System.out.println("\n> Debug:");
            System.out.println("\t--debug\n\t\tHabilitar debug.");
            return;
        } else {
            System.out.println("Utilizar el parámetro --help para obtener ayuda.");
        }
        
        // Inicializar las variables globales.
        if (!init()) {
            System.out.println("Error: No se pudieron conseguir los datos de configuración. Revise el archivo de configuración config.properties.");
            return;
        }

        // DEBUG
        if (Arrays.asList(args).indexOf("--debug") != -1) {
            stateDebug = true;
        }
        // Backup de la base de datos diamante
        if (Arrays.asList(args).indexOf("--diamante") != -1) {
            if (backupDiamante()) {
                Maintenance.log("Se ha creado un backup de \"diamante\" y mantenido los anteriores.");
            } else {
                Maintenance.log("Error: No se ha podido crear backup de \"diamante\".");
            }
            used = true;
        }
        // Backup de la base de datos poseidon
        if (Arrays.asList(args).indexOf("--poseidon") != -1) {
            if (backupPoseidon()) {
                Maintenance.log("Se ha creado un backup de \"poseidon\" y mantenido los anteriores.");
            } else {
                Maintenance.log("Error: No se ha podido crear backup de \"poseidon\".");
            }
            used = true;
        }
        // Backup de la base de datos division
        if (Arrays.asList(args).indexOf("--division") != -1) {
            if (backupDivision()) {
                Maintenance.log("Se ha creado un backup de \"division\" y mantenido los anteriores.");
            } else {
                Maintenance.log("Error: No se ha podido crear backup de \"division\".");
            }
            used = true;
        }
        // Backup de la base de datos rubi
        if (Arrays.asList(args).indexOf("--rubi") != -1) {
            if (backupRubi()) {
                Maintenance.log("Se ha creado un backup de \"rubi\" y mantenido los anteriores.");
            } else {
                Maintenance.log("Error: No se ha podido crear backup de \"rubi\".");
            }
            used = true;
        }
        // Backups estándar del clima y mantenimiento de sus registros
        if (Arrays.asList(args).indexOf("--clima") != -1) {
            if (Clima.backupClimaEstandar()) {
                Maintenance.log("Se han creado todos los backups estándar del clima.");
            } else {
                Maintenance.log("Error: No se han podido crear todos los backups estándar del clima.");
            }
            // Record cleanup runs even when the XLS backups failed.
            if (Clima.mantenerClima()) {
                Maintenance.log("Se ha realizado el mantenimiento de registros del clima.");
            } else {
                Maintenance.log("Error: No se ha podido realizar el mantenimiento de registros del clima.");
            }
            used = true;
        }
        // Recoger parámetros para archivos del clima
        for (String arg : args) {
            if (arg.contains("--climaEst=")) {
                // Station codes are split on '-', so a code cannot contain one itself: A1-B2 gives
                // A1 and B2.
                String[] sts = arg.substring(11).split("-");
                for (String startArg : args) {
                    if (startArg.contains("--climaStart=")) {
                        String init = startArg.substring(13);
                        for (String endArg : args) {
                            if (endArg.contains("--climaEnd=")) {
                                String end = endArg.substring(11);
                                for (String sufixArg : args) {
                                    if (sufixArg.contains("--climaSufix=")) {
                                        String sufix = sufixArg.substring(13);
                                        // "custom" is not a case of the switch in backupClima, so
                                        // the given range and suffix are used as they are.
                                        if (Clima.backupClima("custom", sts, init, end, sufix)) {
                                            Maintenance.log("Se han creado todos los backups personalizados del clima.");
                                        } else {
                                            Maintenance.log("Error: No se han podido crear todos los backups personalizados del clima.");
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
        if (!used) {
            System.out.println("No se han especificado parámetros para procesar.");
        }

        // Concluir el proceso.
        conclude();

    }
        
    // ------------------------------------------------------------
    // FUNCIONES PROPIAS DE LA CLASE.
    // ------------------------------------------------------------
    
    /**
     * Inicializar las variables globales del proyecto.
     * @return true si se cargó la configuración
     */
    public static boolean init() {
        // Obtener es path raíz donde está el archivo .jar
        String path;
        String decodedPath;
        // The code-source path is URL-encoded, so a space arrives as %20, and URLDecoder also
        // turns '+' into a space. Cutting after the last '/' drops the jar name: /x/y/m.jar gives
        // /x/y/. A class folder path already ends in '/' and is kept whole.
        try {
            // Path del jar normal y directo.
            path = Maintenance.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            // Decodificación del path en caso de que algún caracter venga escondido.
            decodedPath = URLDecoder.decode(path, "UTF-8");
            // Eliminar carpetas extra del path (i.e. build/classes/).
            decodedPath = decodedPath.substring(0, decodedPath.lastIndexOf("/")+1);
            // Variable para acceder a configuraciones.
            Properties res = new Properties();
            // Se carga el archivo de configuraciones.
            try (FileInputStream configStream = new FileInputStream(decodedPath+configFile)) {
                res.load(configStream);
            }
            // Se capturan las configuraciones en el objeto de tipo Properties.
            if (!res.isEmpty()) {
                // General
                pathPublic = res.getProperty("PATH_PUBLIC");
                // PATH_PUBLIC and PATH_PRIVATE must be present and non-empty. A null or empty
                // value makes the check below throw, and init returns false.
                pathPrivate = res.getProperty("PATH_PRIVATE");
                // MongoDB
                mongodbUser = res.getProperty("MONGODB_USER", "");
                mongodbPass = res.getProperty("MONGODB_PASS", "");
            }
            // Evaluar si los paths vienen bien.
            if (pathPublic.charAt(pathPublic.length()-1) != ('/')) {
                // Adds the trailing '/' that later concatenations such as pathPublic +
                // "images/..." rely on.
                pathPublic += "/";
            }
            if (pathPrivate.charAt(pathPrivate.length()-1) != ('/')) {
                pathPrivate += "/";
            }
            // Declaración de FileWriter para escritura de registro en archivo.
            logWriter = new BufferedWriter(new FileWriter(decodedPath+logFile, true));
            // No habría complicaciones.
            return true;
        } catch (IOException | RuntimeException ex) {
            // A missing config file, a missing or empty path or a log file that cannot be opened
            // ends here, and logWriter then stays null.
            return false;
        }
    }
    
    /**
     * Cerrar el flujo al archivo de log.
     */
    public static void conclude() {
        // logWriter is null when init failed, so there is nothing to close.
        if (logWriter != null) {
            try {
                // Cerrar el flujo al archivo de log.
                logWriter.close();
            } catch (IOException ex) {
                Logger.getLogger(Maintenance.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Escribir, completando el formato establecido, el registro en
     * el archivo de registro de actividad.
     * @param evento : descripción de evento a escribir.
     */
    public static void log(String evento) {
        try {
            // Obtener la fecha y hora respectiva.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // Impresión en pantalla.
            System.out.println(now + " - " + evento);
            // Escritura en el archivo.
            logWriter.write(now + " - " + evento);
            // Output is buffered. Lines reach the file only when the buffer fills or conclude
            // closes it, so a run that exits without conclude can lose them.
            logWriter.newLine();
        } catch (IOException ex) {
            Logger.getLogger(Maintenance.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Imprimir mensajes de debug en pantalla.
     * @param data : información para debug.
     */
    public static void debug(String data) {
        // Debug output goes only to the console, never to the log file.
        if (stateDebug) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            System.out.println(now + " - Debug: " + data);
        }
    }
    
    /**
     * Ejecutar un comando por terminal en Linux.
     * @param cmd : comando a ejecutar con bash.
     * @param mysqlPass : contraseña para mysql y mysqldump, o null si no se usa.
     * @return true si el comando terminó con estado 0
     */
    public static boolean command(String cmd, String mysqlPass) {
        try {
            // bash -c lets the command use shell redirection, as the mysqldump call does with '>'.
            ProcessBuilder builder = new ProcessBuilder("/bin/bash", "-c", cmd);
            // La contraseña va en MYSQL_PWD, que leen mysql y mysqldump, y no en la lista de procesos.
            if (mysqlPass != null) {
                builder.environment().put("MYSQL_PWD", mysqlPass);
            }
            // Sin pipes: lo que el comando escribe en pantalla se descarta y nunca lo bloquea.
            File nulo = new File("/dev/null");
            Process runtimeProcess = builder.redirectInput(nulo).redirectOutput(nulo).redirectError(nulo).start();
            // Blocks until the process ends. Only exit status 0 counts as success, and a failure
            // to start or an interruption also returns false.
            if (runtimeProcess.waitFor() != 0)
                return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    // ------------------------------------------------------------
    // FUNCIONES PROPIAS DE LA LÓGICA DEL PROYECTO.
    // ------------------------------------------------------------
    
    /**
     * Crear un respaldo de la base de datos diamante.
     */
    public static boolean backupDiamante() {
        // Datos técnicos de la base de datos y conexión.
        String db = System.getenv("DIAMANTE_NAME");
        // diamante and division share these connection variables and differ only in database name,
        // folder and prefix.
        String mysqlUser = System.getenv("DB_SQL_USER");
        String mysqlPass = System.getenv("DB_SQL_PASSWORD");
        String mysqlHost = System.getenv("DB_DNS");
        // Datos de configuración del backup a realizar.
        String folder = pathPrivate + "diamante/";
        // The prefix must match what mantenerBackups uses to select and parse the files in this
        // folder.
        String prefix = "dia";
        
        // Realizar backup y mantenerlo.
        return backupDatabaseMySQL(db, folder, prefix, mysqlHost, mysqlUser, mysqlPass) &&
               mantenerBackups(true, folder, prefix);
    }
    
    
    /**
     * Crear un respaldo de la base de datos division.
     */
    public static boolean backupDivision() {
        // Datos técnicos de la base de datos y conexión.
        String db = System.getenv("DIVISION_NAME");
        String mysqlUser = System.getenv("DB_SQL_USER");
        String mysqlPass = System.getenv("DB_SQL_PASSWORD");
        String mysqlHost = System.getenv("DB_DNS");
        // Datos de configuración del backup a realizar.
        String folder = pathPrivate + "division/";
        String prefix = "div";
        
        // Realizar backup y mantenerlo.
        return backupDatabaseMySQL(db, folder, prefix, mysqlHost, mysqlUser, mysqlPass) &&
               mantenerBackups(true, folder, prefix);
    }
    
    /**
     * Crear un respaldo de la base de datos poseidon.
     */
    public static boolean backupPoseidon() {
        // Datos técnicos de la base de datos y conexión.
        String db = "poseidon";
        String mysqlUser = System.getenv("POSEIDON_SQL_USER");
        String mysqlPass = System.getenv("POSEIDON_SQL_PASSWORD");
        String mysqlHost = System.getenv("POSEIDON_DNS");
        // Datos de configuración del backup a realizar.
        String folder = pathPrivate + "poseidon/";
        String prefix = "pos";
        
        // Realizar backup y mantenerlo.
        return backupDatabaseMySQL(db, folder, prefix, mysqlHost, mysqlUser, mysqlPass) &&
               mantenerBackups(true, folder, prefix);
    }
    
    /**
     * Crear un backup de una base de datos MySQL con mysqldump.
     * @param db : nombre técnico de la base de datos.
     * @param folder : carpeta donde se guardará.
     * @param prefix : prefijo de los archivos generados.
     * @param mysqlHost
     * @param mysqlUser
     * @param mysqlPass
     * @return true si el comando fue exitoso
     */
    public static boolean backupDatabaseMySQL(String db, String folder, String prefix, String mysqlHost, String mysqlUser, String mysqlPass) {
        
        // The name pattern is prefix-yyyyMMdd-HHmmss.zip, so day 05 of month 03 at 14:07:09 gives
        // dia-yyyy0305-140709.zip. mantenerBackups requires the .zip suffix for MySQL files. The
        // target folder must exist for the shell redirection to succeed.
        String cmd = "mysqldump --host=" + mysqlHost + " --user=" + mysqlUser +
                " " + db + " > " + folder + prefix +
                "-" + thisYear + thisMonth + thisDay + "-" + thisHour + thisMin +
                thisSec + ".zip";
        if (!command(cmd, mysqlPass)) {
            debug("El comando \"mysqldump\" devolvió estado diferente de 0.");
            return false;
        }
        
       return true;
    }
    
    /**
     * Crear un respaldo de la base de datos MongoDB rubi.
     * @return true si fue exitoso el proceso
     */
    public static boolean backupRubi() {
        
        // Datos de configuración del backup a realizar.
        String db = "rubi";
        String folder = pathPrivate + "rubi/";
        // mongodump writes a directory named prefix-yyyyMMdd-HHmmss with no extension, which is
        // why cleanup is called with isMysql false.
        String prefix = "mon";
        
        // Realizar backup y mantenerlo.
        return backupDatabaseMongoDB(db, folder, prefix) &&
               mantenerBackups(false, folder, prefix);
        
    }
    
    public static boolean backupDatabaseMongoDB(String db, String folder, String prefix) {
       
        // Ejecuto backupDB de MongoDB
        String cmd = "mongodump -d " + db + " -u " + mongodbUser + " -p " + mongodbPass +
                " -o " + folder + prefix + "-" + thisYear + thisMonth + thisDay + "-" +
                thisHour + thisMin + thisSec;
        if (!command(cmd, null)) {
            debug("El comando \"mongodump\" devolvió estado diferente de 0.");
            return false;
        }
        
        return true;
        
    }
    
    /**
     * Manejar la cantidad de archivos de backup para una base de datos
     * específica. En los meses anteriores al pasado se eliminará cualquier
     * backup que no sea del último día registrado del mes.
     * @param isMysql : true para MySQL, false para MongoDB
     * @param folderDir : carpeta donde están los backups.
     * @param prefix : prefijo de los archivos generados.
     * @return true si fue exitoso el proceso
     */
    public static boolean mantenerBackups(boolean isMysql, String folderDir, String prefix) {
        
        // Limpiar backups antiguos...
        HashMap m = new HashMap<>();
        // m maps a yyyyMM key to a Vector of entries, each holding the file and its day of the
        // month.
        HashMap hash;
        HashMap hashTemp;
        // Uses the clock at call time, not startDate.
        Calendar cal = Calendar.getInstance();
        int thisYearN = cal.get(Calendar.YEAR);
        int thisMonthN = cal.get(Calendar.MONTH)+1;
        File folder = new File(folderDir);
        // listFiles returns null when the folder is missing or is not a directory, and the loop
        // then throws NullPointerException, so the folder must exist.
        File[] files = folder.listFiles();
        
        // Obtener elementos a eliminar.
        debug("mantenerBackups(\"" + folderDir + "\", \"" + prefix + "\")");
        for (File file : files) {
            // Taking the part after the last '/' assumes the Unix separator.
            String fileName = file.toString();
            // Obtención del nombre propio del archivo, sin ruta de directorios.
            fileName = fileName.substring(fileName.lastIndexOf("/")+1);
            // Decisión sobre el análisis del archivo...
            if (!fileName.startsWith(prefix) || (isMysql && !fileName.endsWith(".zip"))) {
                continue;
            }
            // Obtención de fecha y hora a partir del nombre del archivo...
            fileName = fileName.replace(prefix + "-", "").replace(".zip", "");
            // Removing prefix- and .zip leaves, for example, yyyy0305-140709, which splits into
            // date and time. Any name starting with the prefix must follow this pattern. Without a
            // '-' the [1] index throws, and a non-numeric date fails parseInt, both outside any
            // handler.
            String date = fileName.split("-")[0];
            String time = fileName.split("-")[1];
            // ...con el formato año(4) mes(2) día(2)-hora(2) minuto(2) segundo(2).
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(4, 6));
            int day = Integer.parseInt(date.substring(6));
            // Decisión sobre eliminación.
            if (!(year == thisYearN && month < thisMonthN-1 ||
                  year == thisYearN-1 && (thisMonthN == 1 && month < 12 || thisMonthN > 1) ||
                  year < thisYearN-1)) {
                // Only months before last month are candidates. In month 03, this year's month 01
                // and all of last year qualify. In month 01, last year's month 12 is kept as last
                // month. In month 02, nothing from this year qualifies. The current and previous
                // months are never touched.
                continue;
            }
            // Se agrega el backup a revisar más adelante...
            hash = new HashMap<>();
            hash.put("file", file);
            hash.put("day", day);
            // Se agrega el vector al mapa.
            if (m.get(date.substring(0, 6)) == null) {
                Vector vector = new Vector<>();
                vector.addElement(hash);
                m.put(date.substring(0, 6), vector);
            } else {
                Vector vector = (Vector) m.get(date.substring(0, 6));
                vector.addElement(hash);
                m.put(date.substring(0, 6), vector);
            }
        }
        // Evaluación con todos los meses...
        for (Object oKey : m.keySet()) {
            String key = (String) oKey;
            Vector vector = (Vector) m.get(key);
            // Revisar último día de vector y dejar únicamente el último...
            int max = 0;
            for (int i=0; i < vector.size(); i++) {
                hash = (HashMap) vector.get(i);
                hashTemp = (HashMap) vector.get(max);
                if ((int) hash.get("day") > (int) hashTemp.get("day")) {
                    max = i;
                }
            }
            // Eliminar el excedente de archivos/carpetas en el vector...
            for (int i=0; i < vector.size(); i++) {
                if (i == max) continue;
                hash = (HashMap) vector.get(i);
                File file = (File) hash.get("file");
                // Directories are mongodump outputs and need recursive deletion.
                if (file.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(file);
                        debug("carpeta eliminada: " + file.toString());
                    } catch (Exception ex) {
                        // The first failure stops the cleanup. Deletions already done stay, and
                        // later months are not processed.
                        log("Error: no se pudo eliminar la carpeta de backup en el mantenimiento: " + file.toString());
                        return false;
                    }
                } else {
                    if (!file.delete()) {
                        log("Error: no se pudo eliminar un archivo de backup en el mantenimiento: " + file.toString());
                        return false;
                    }
                    debug("archivo eliminado: " + file.toString());
                }
            }
        }
        
        // Listo
        return true;
        
    }
    
}
