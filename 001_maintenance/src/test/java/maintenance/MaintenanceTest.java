package maintenance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import jxl.Sheet;
import jxl.Workbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pruebas de los trabajos del mantenedor a través de main, como lo ejecuta el usuario.
 * También corren en 002_maintenance, contra su propio Maintenance. El entorno (bases de datos,
 * usuario, PATH con stubs/ y MONGODUMP_STORE) viene de surefire en pom.xml y de .ci/run.
 */
public class MaintenanceTest {
    
    /**
     * Each test gets a new directory that is removed afterwards, so backups from one test never
     * appear in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    /**
     * Folder given as PATH_PUBLIC; the clima sheets are written under it.
     */
    private File publico;
    /**
     * Folder given as PATH_PRIVATE, with one subfolder for each backup job.
     */
    private File privado;
    
    @Before
    public void preparar() throws Exception {
        publico = tmp.newFolder("public");
        privado = tmp.newFolder("private");
        // The clima job needs this tree; climaSinCarpetaDeBackups shows it failing without it.
        new File(publico, "images/Clima/backups").mkdirs();
        for (String folder : new String[] {"diamante", "division", "poseidon", "rubi"}) {
            new File(privado, folder).mkdir();
        }
        // rubi is the default MongoDB user; the rubi test rewrites it as empty to force a failure.
        config(publico, "rubi");
    }
    
    @Test
    public void ayudaSinConfiguracion() throws Exception {
        // The configuration is removed first, to show that help is printed without it and that
        // --diamante next to --help reports no error.
        Files.delete(new File(home(), "config.properties").toPath());
        String out = run("--help", "--diamante");
        assertTrue(out.contains("--climaSufix=TEXT"));
        assertFalse(out.contains("Error"));
    }
    
    @Test
    public void sinParametrosOConfiguracion() throws Exception {
        assertTrue(run().contains("No se han especificado parámetros para procesar."));
        // With arguments but no configuration file, the run must stop with the configuration
        // error.
        Files.delete(new File(home(), "config.properties").toPath());
        assertTrue(run("--diamante").contains("Error: No se pudieron conseguir los datos de configuración."));
    }
    
    @Test
    public void backupsMySQL() throws Exception {
        // Each row holds the job flag, the database to dump and the prefix of the backup file.
        String[][] jobs = {{"diamante", "maint_diamante", "dia"}, {"division", "maint_division", "div"},
            {"poseidon", "poseidon", "pos"}};
        for (String[] job : jobs) {
            try (Connection c = db(job[1])) {
                // A known table guarantees that the dump has a CREATE TABLE line to look for.
                c.createStatement().execute("CREATE TABLE IF NOT EXISTS t_backup (id INT)");
            }
            assertTrue(run("--" + job[0]).contains("Se ha creado un backup de \"" + job[0] + "\""));
            // The raw bytes of the .zip are searched for the SQL text.
            String dump = new String(Files.readAllBytes(backup(job[0], job[2] + "-", ".zip").toPath()), "UTF-8");
            assertTrue(dump.contains("CREATE TABLE `t_backup`"));
        }
    }
    
    @Test
    public void debugSoloEnPantalla() throws Exception {
        assertTrue(run("--debug", "--diamante").contains(" - Debug: mantenerBackups("));
        // Debug lines go to the screen but must not be written to log.txt.
        assertFalse(log().contains("Debug:"));
    }
    
    @Test
    public void baseDeDatosDesconocidaEnLog() throws Exception {
        try (Connection c = db("maint_diamante")) {
            c.createStatement().execute("DROP DATABASE maint_diamante");
            String out = run("--diamante");
            // This cuts the output at the start of the line holding " - Error": for "a\n12 -
            // Error: X\n", indexOf gives 4, lastIndexOf('\n', 4) gives 1, and the line starts at
            // 2; with no earlier newline, -1 + 1 starts it at 0.
            String line = out.substring(out.lastIndexOf('\n', out.indexOf(" - Error")) + 1).trim();
            assertTrue(line.endsWith(" - Error: No se ha podido crear backup de \"diamante\"."));
            // The error line must also be the last line written to the log.
            assertTrue(log().endsWith(line + "\n"));
        } finally {
            // The connection names no database, because maint_diamante may not exist at this
            // point; IF NOT EXISTS covers a drop that never happened.
            try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1/", System.getenv("DB_SQL_USER"),
                    System.getenv("DB_SQL_PASSWORD"))) {
                c.createStatement().execute("CREATE DATABASE IF NOT EXISTS maint_diamante");
            }
        }
    }
    
    @Test
    public void mantenimientoDeBackups() throws Exception {
        // Dos meses atrás y el año pasado solo queda el día más alto; el mes pasado y este quedan.
        String old = month(-2);
        String year = month(-13);
        // The dia- file shares the folder but has another prefix, and the .sql file has another
        // extension; both must be left alone.
        String[] keep = {"div-" + old + "28-120000.zip", "div-" + year + "09-120000.zip", "div-" + month(-1) + "05-120000.zip",
            "div-" + month(-1) + "10-120000.zip", "div-" + month(0) + "01-000000.zip", "dia-" + old + "03-120000.zip",
            "div-" + old + "10-120000.sql"};
        // Days 03 and 15 lose to day 28 in the same month, and day 02 loses to day 09.
        String[] gone = {"div-" + old + "03-120000.zip", "div-" + old + "15-120000.zip", "div-" + year + "02-120000.zip"};
        File folder = new File(privado, "division");
        for (String name : keep) {
            new File(folder, name).createNewFile();
        }
        for (String name : gone) {
            new File(folder, name).createNewFile();
        }
        run("--division");
        String[] left = folder.list();
        Arrays.sort(left);
        // The new backup from this run is also expected next to the kept files.
        String[] expected = Arrays.copyOf(keep, keep.length + 1);
        expected[keep.length] = backup("division", "div-", ".zip").getName();
        Arrays.sort(expected);
        // folder.list() gives no fixed order, so both arrays are sorted before comparing.
        assertArrayEquals(expected, left);
    }
    
    /**
     * The timeout turns a run blocked on a full pipe into a failure instead of a hang.
     */
    @Test(timeout = 60000)
    public void rubi() throws Exception {
        File store = new File(System.getenv("MONGODUMP_STORE"), "rubi");
        store.mkdirs();
        // Con muchas colecciones, mongodump escribe más de lo que cabe en un pipe sin leer.
        for (int i = 0; i < 2000; i++) {
            new File(store, "coleccion" + i + ".bson").createNewFile();
        }
        Files.write(new File(store, "usuarios.bson").toPath(), "usuarios".getBytes());
        Files.write(new File(store, "eventos.bson").toPath(), "eventos".getBytes());
        File folder = new File(privado, "rubi");
        // Three old dumps in one month, created out of order, so the kept one depends on the day
        // and not on creation order.
        for (String day : new String[] {"03", "20", "11"}) {
            File old = new File(folder, "mon-" + month(-2) + day + "-120000/rubi");
            old.mkdirs();
            new File(old, "usuarios.bson").createNewFile();
        }
        assertTrue(run("--rubi").contains("Se ha creado un backup de \"rubi\""));
        // MongoDB backups are folders with no extension, holding a subfolder named after the
        // database.
        File dump = new File(backup("rubi", "mon-", ""), "rubi");
        assertEquals("usuarios", new String(Files.readAllBytes(new File(dump, "usuarios.bson").toPath())));
        assertEquals("eventos", new String(Files.readAllBytes(new File(dump, "eventos.bson").toPath())));
        // One is the new dump and the other is day 20, the highest of the three old days.
        assertEquals(2, folder.list().length);
        assertTrue(new File(folder, "mon-" + month(-2) + "20-120000").isDirectory());
        
        // With an empty MongoDB user the same job must report that it could not create the backup.
        config(publico, "");
        assertTrue(run("--rubi").contains("Error: No se ha podido crear backup de \"rubi\"."));
    }
    
    @Test
    public void clima() throws Exception {
        try (Connection c = db("poseidon")) {
            datosClima(c);
            assertTrue(run("--clima").contains("Se han creado todos los backups estándar del clima."));
            String today = day(0);
            for (String st : new String[] {"EST1", "EST2"}) {
                String base = publico + "/images/Clima/backups/" + st + "/" + st + "_";
                // The monthly, weekly (W is the week of the month) and daily suffixes of the
                // standard backups.
                for (String sufix : new String[] {month(0, "yyyy-MM"), month(0, "yyyy-MM") + "_W" + month(0, "W"), "1D"}) {
                    Sheet sheet = sheet(base + sufix + ".xls");
                    assertEquals("Estación " + st, sheet.getName());
                    assertEquals("Datos climatológicos de Estación " + st + ", Bucaramanga", sheet.getCell(0, 2).getContents());
                    // Row 3 is the header and must match Clima.dataNames column by column.
                    for (int i = 0; i < Clima.dataNames.length; i++) {
                        assertEquals(Clima.dataNames[i], sheet.getCell(i, 3).getContents());
                    }
                    assertEquals(today + " 00:00:00", sheet.getCell(0, 4).getContents());
                    assertEquals(st + "-21.5", sheet.getCell(1, 4).getContents());
                    // Five rows means rows 0 to 4, so only today's record is in the sheet; the
                    // four-month-old one is excluded.
                    assertEquals(5, sheet.getRows());
                }
                // Quedan los datos de hoy y se borró el de hace cuatro meses.
                assertEquals(0, count(c, st, "1000-01-01", today));
                assertEquals(1, count(c, st, today, "9999-12-31"));
            }
        }
    }
    
    @Test
    public void climaPersonalizado() throws Exception {
        try (Connection c = db("poseidon")) {
            datosClima(c);
        }
        String old = day(-4);
        // The range covers only the day of the old record, limited to EST2, with suffix prueba.
        run("--climaEst=EST2", "--climaStart=" + old + " 00:00:00", "--climaEnd=" + old + " 23:59:59", "--climaSufix=prueba");
        Sheet sheet = sheet(publico + "/images/Clima/backups/EST2/EST2_prueba.xls");
        assertEquals(old + " 00:00:00", sheet.getCell(0, 4).getContents());
        assertEquals(5, sheet.getRows());
        // Giving one station means no file is written for the others.
        assertFalse(new File(publico, "images/Clima/backups/EST1/EST1_prueba.xls").exists());
    }
    
    @Test
    public void climaSinCarpetaDeBackups() throws Exception {
        // This folder has no images/Clima/backups tree, so the clima job must fail.
        config(tmp.newFolder("vacia"), "rubi");
        assertTrue(run("--clima").contains("Error: No se han podido crear todos los backups estándar del clima."));
    }
    
    // ------------------------------------------------------------
    // Ayudas de las pruebas.
    // ------------------------------------------------------------
    
    /**
     * Carpeta del programa, donde init lee config.properties y escribe log.txt.
     */
    private static File home() throws Exception {
        // Resolves to the location Maintenance was loaded from, the folder where config.properties
        // is written and log.txt is read.
        return new File(Maintenance.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
    
    private void config(File pathPublic, String mongodbUser) throws Exception {
        // Four keys; an empty mongodbUser is used to make the rubi job fail.
        String text = "PATH_PUBLIC=" + pathPublic + "\nPATH_PRIVATE=" + privado + "\nMONGODB_USER=" + mongodbUser +
                "\nMONGODB_PASS=clave\n";
        Files.write(new File(home(), "config.properties").toPath(), text.getBytes("UTF-8"));
    }
    
    private static String log() throws Exception {
        return new String(Files.readAllBytes(new File(home(), "log.txt").toPath()), "UTF-8");
    }
    
    /**
     * Ejecutar main y devolver lo que imprimió en pantalla.
     */
    private static String run(String... args) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Auto-flush on, so nothing printed by main stays in the PrintStream buffer.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            Maintenance.main(args);
        } finally {
            // Restored in finally so that a throwing main does not leave later output captured.
            System.setOut(out);
        }
        String printed = buffer.toString("UTF-8");
        // The captured text is echoed so it still shows in the test output.
        System.out.print(printed);
        return printed;
    }
    
    /**
     * Backup de esta ejecución: prefijo-yyyyMMdd-HHmmss con la hora de inicio del programa.
     */
    private File backup(String folder, String prefix, String extension) {
        // Reads Maintenance's static time fields, which its javadoc ties to the program's start
        // time, and appends the extension ("" for folders).
        File file = new File(privado, folder + "/" + prefix + Maintenance.thisYear + Maintenance.thisMonth +
                Maintenance.thisDay + "-" + Maintenance.thisHour + Maintenance.thisMin + Maintenance.thisSec + extension);
        // The missing file name is the failure message.
        assertTrue(file.getName(), file.exists());
        return file;
    }
    
    private static String month(int months) {
        return month(months, "yyyyMM");
    }
    
    private static String month(int months, String format) {
        Calendar cal = Calendar.getInstance();
        // Calendar.add carries into the year: -2 from a January date gives November of the
        // previous year.
        cal.add(Calendar.MONTH, months);
        return new SimpleDateFormat(format).format(cal.getTime());
    }
    
    private static String day(int months) {
        // The shift is in months, not days: day(-4) is four months back.
        return month(months, "yyyy-MM-dd");
    }
    
    private static Connection db(String name) throws SQLException {
        // The caller closes the connection.
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1/" + name, System.getenv("DB_SQL_USER"),
                System.getenv("DB_SQL_PASSWORD"));
    }
    
    /**
     * Dos estaciones, cada una con un registro de hoy y otro de hace cuatro meses.
     */
    private static void datosClima(Connection c) throws SQLException {
        // REPLACE lets the station rows be written again in every test without duplicate-key
        // errors.
        PreparedStatement station = c.prepareStatement("REPLACE INTO TB_ClimaEstaciones VALUES (?, ?, 'Bucaramanga')");
        // Earlier rows of the station are cleared so that the counts in clima are exact.
        PreparedStatement clean = c.prepareStatement("DELETE FROM TP_ClimaDatos WHERE Estacion = ?");
        PreparedStatement row = c.prepareStatement("INSERT INTO TP_ClimaDatos (Estacion, Datetime, TempOut) VALUES (?, ?, ?)");
        for (String st : new String[] {"EST1", "EST2"}) {
            station.setString(1, st);
            station.setString(2, "Estación " + st);
            station.executeUpdate();
            clean.setString(1, st);
            clean.executeUpdate();
            for (String day : new String[] {day(0), day(-4)}) {
                row.setString(1, st);
                row.setString(2, day + " 00:00:00");
                // The value carries the station name, so a sheet shows which station its data came
                // from.
                row.setString(3, st + "-21.5");
                row.executeUpdate();
            }
        }
    }
    
    private static int count(Connection c, String st, String from, String to) throws SQLException {
        PreparedStatement query = c.prepareStatement(
                "SELECT COUNT(*) FROM TP_ClimaDatos WHERE Estacion = ? AND Datetime >= ? AND Datetime < ?");
        query.setString(1, st);
        query.setString(2, from);
        query.setString(3, to);
        ResultSet result = query.executeQuery();
        // COUNT(*) always returns one row, so a single next() is enough.
        result.next();
        return result.getInt(1);
    }
    
    private static Sheet sheet(String path) throws Exception {
        // Only the first sheet is checked.
        return Workbook.getWorkbook(new File(path)).getSheet(0);
    }
    
}
