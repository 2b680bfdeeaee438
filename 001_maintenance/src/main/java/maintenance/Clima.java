package maintenance;

import java.io.File;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Clase especializada en la generación de archivos de respaldo
 * de datos del clima en formato XLS.
 */
public class Clima {
    
    // Atributos actuales para la clase.
    public static String[] dataNames = {"Datetime", "TempOut", "HiTemp", "LowTemp", "OutHum", "DewPt", "WindSpeed",
        "WindDir", "WindRun", "HiSpeed", "HiDir", "WindChill", "HeatIndex", "THWIndex", "THSWIndex", "Bar", "Rain",
        "RainRate", "SolarRad", "SolarEnergy", "HiSolarRad", "UVIndex", "UVDose", "HiUV", "HeatDD", "CoolDD",
        "InTemp", "InHum", "InDew", "InHeat", "ET", "WindSamp", "WindTx", "ISSRecept", "ArcInt"};
    /**
     * Read once when the class loads and shared by the XLS export and by mantenerClima. An unset
     * variable gives null.
     */
    private static String mysqlUser = System.getenv("POSEIDON_SQL_USER");
    private static String mysqlPass = System.getenv("POSEIDON_SQL_PASSWORD");
    
    public static boolean backupClimaEstandar() {
        // Se generan los tres backups aunque alguno falle.
        boolean month = Clima.backupClima("month", null, null, null, null);
        boolean week = Clima.backupClima("week", null, null, null, null);
        boolean dayOVERWRITE = Clima.backupClima("dayOVERWRITE", null, null, null, null);
        // All three calls have already run by this point, so the && only combines their results
        // and never skips a backup.
        return month && week && dayOVERWRITE;
    }
    
    /**
     * Crear copias de datos del clima en formato XLS en el lugar
     * especificado bajo los parámetros dados.
     * @param type : tipo de conversión [month, week, dayOVERWRITE]
     * @param stations : array de índices de estaciones (String) con nombres técnicos
     * @param datetimeInit : hora inicial en base de datos
     * @param datetimeEnd : hora final en base de datos
     * @param fileSufix : sufijo del nombre del archivo final
     * @return true o false
     */
    public static boolean backupClima(String type, String[] stations, String datetimeInit, String datetimeEnd,
            String fileSufix) {
        // type must not be null, because a switch on a null String throws NullPointerException
        // before the try. Any other value, such as "custom" from main, keeps the range and suffix
        // given by the caller.
        switch (type) {
            case "month":
                // The range runs from the first of the month at midnight to the start minute. With
                // month 03, day 15 and 14:07 it is yyyy-03-01 00:00:00 to yyyy-03-15 14:07:00,
                // with suffix yyyy-03.
                datetimeInit = Maintenance.thisYear + "-" + Maintenance.thisMonth + "-01 00:00:00";
                // Seconds are fixed at 00, so rows stamped later within the start minute fall
                // outside the inclusive upper bound.
                datetimeEnd = Maintenance.thisYear + "-" + Maintenance.thisMonth + "-" + Maintenance.thisDay + " " +
                        Maintenance.thisHour + ":" + Maintenance.thisMin + ":00";
                fileSufix = Maintenance.thisYear + "-" + Maintenance.thisMonth;
                break;
            case "week":
                Calendar cal = Calendar.getInstance();
                cal.setTime(Maintenance.startDate);
                // The first day of the week comes from the default locale, so the week may start
                // on Sunday or Monday. The start can also land in the previous month while the
                // suffix still names the current one.
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                datetimeInit = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()) + " 00:00:00";
                datetimeEnd = Maintenance.thisYear + "-" + Maintenance.thisMonth + "-" + Maintenance.thisDay + " " +
                        Maintenance.thisHour + ":" + Maintenance.thisMin + ":00";
                // thisWeek is the week of the month without padding, which gives names like
                // yyyy-03_W3.
                fileSufix = Maintenance.thisYear + "-" + Maintenance.thisMonth + "_W" + Maintenance.thisWeek;
                break;
            case "dayOVERWRITE":
                datetimeInit = Maintenance.thisYear + "-" + Maintenance.thisMonth + "-" + Maintenance.thisDay + " 00:00:00";
                datetimeEnd = Maintenance.thisYear + "-" + Maintenance.thisMonth + "-" + Maintenance.thisDay + " " +
                        Maintenance.thisHour + ":" + Maintenance.thisMin + ":00";
                // The suffix is fixed, so each run replaces the same file for each station.
                fileSufix = "1D";
                break;
        }

        // An exception at any point ends the whole loop and returns false. Files already written
        // for earlier stations remain.
        try {
            // Objeto que maneja la base de datos poseidon.
            DBPoseidon dbPoseidon = new DBPoseidon(mysqlUser, mysqlPass);
            // Se obtiene la colección de estaciones.
            ResultSet sts = dbPoseidon.select("SELECT * FROM TB_ClimaEstaciones;");
            // Iterar en cada estación...
            while (sts.next()) {
                // Tratamiento de datos relativos a la estación.
                String st = sts.getString("Estacion");
                String stName = sts.getString("Nombre");
                String stLocal = sts.getString("Localizacion");
                // Se evaluará si el bucle requiere omitir alguna estación.
                if (stations != null) {
                    // The match is exact and case-sensitive. An empty array skips every station
                    // and still returns true.
                    boolean keep = false;
                    for (String station : stations) {
                        if (station.equals(st)) {
                            keep = true;
                        }
                    }
                    if (!keep) {
                        continue;
                    }
                }
                
                // Instancias de las fuentes utilizadas en el libro de exportación de datos.
                WritableCellFormat LabelArialFont14 = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD));
                WritableCellFormat LabelArialFont13 = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 13, WritableFont.BOLD));
                WritableCellFormat LabelArialFont12 = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 12, WritableFont.BOLD));
                WritableCellFormat LabelArialFont11 = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 11, WritableFont.BOLD));
                
                // Definición de la ruta del directorio de backups de la estación.
                String pathFolder = Maintenance.pathPublic + "images/Clima/backups/" + st;
                // Objeto file de carga del directorio mencionado.
                File folder = new File(pathFolder);
                // Decisión sobre creación de directorio.
                if (!folder.exists() || !folder.isDirectory()) {
                    // mkdir creates only the last level, so images/Clima/backups must already
                    // exist under pathPublic. Returning here leaves the remaining stations
                    // unprocessed.
                    if (!folder.mkdir()) {
                        Maintenance.log("Error: No se pudo crear carpeta de backup de clima " + st);
                        return false;
                    }
                }
                
                // Definición de la ruta del archivo del respaldo.
                String pathFile = Maintenance.pathPublic + "images/Clima/backups/" + st + "/" + st + "_" + fileSufix + ".xls";
                // Objeto file de carga del archivo mencionado.
                File file = new File(pathFile);
                // Decisión sobre sobreescritura de archivo.
                if (file.exists()) {
                    // Deleting first makes the workbook start from an empty file. A failure aborts
                    // the remaining stations.
                    if (!file.delete()) {
                        Maintenance.log("Error: No se pudo sobreescribir el archivo de backup mensual del clima " + st);
                        return false;
                    }
                }
                // Decisión sobre creación del nuevo archivo.
                if (!file.createNewFile()) {
                    Maintenance.log("Error: No se pudo crear el archivo de backuo mensual del clima " + st);
                    return false;
                }
                
                // Se crea un libro de trabajo para el excel que se generará.
                WritableWorkbook workbook = Workbook.createWorkbook(file);
                // Creación de la hoja con el nombre de la estación bajo el libro.
                WritableSheet sheet = workbook.createSheet(stName, 0);
                
                // Escribir el título de la hoja.
                sheet.addCell(new Label(0, 0, "Universidad Industrial de Santander", LabelArialFont14));
                sheet.addCell(new Label(0, 1, "Grupo de Investigación en Predicción y Modelamiento Hidroclimático GPH", LabelArialFont13));
                sheet.addCell(new Label(0, 2, "Datos climatológicos de " + stName + ", " + stLocal, LabelArialFont12));
                
                // Escribir los nombres de los campos.
                int columna;
                // Rows 0 to 2 hold the title and row 3 the field names, so data starts at row 4.
                // Column order follows dataNames.
                for (columna=0; columna < dataNames.length; columna++) {
                    sheet.addCell(new Label(columna, 3, dataNames[columna], LabelArialFont11));
                }
                
                // Obtención de datos en el rango de fechas.
                ResultSet regs = dbPoseidon.select("SELECT * FROM TP_ClimaDatos WHERE Estacion='" + sqlLiteral(st) + "' AND " +
                        "Datetime>='" + sqlLiteral(datetimeInit) + "' AND Datetime<='" + sqlLiteral(datetimeEnd) + "';");
                // Descomposición de la colección y escritura de resultados.
                int fila = 4;
                while (regs.next()) {
                    for (columna=0; columna<dataNames.length; columna++) {
                        // Each name in dataNames must be a column of TP_ClimaDatos, otherwise
                        // getString throws and the run returns false. Values are written as text
                        // cells.
                        sheet.addCell(new Label(columna, fila, regs.getString(dataNames[columna])));
                    }
                    fila++;
                }
                
                // Se escribe el objeto workbook en la ruta bajo el objeto file creado.
                workbook.write(); 
                workbook.close();
                
            }
            // Finalizar el proceso de generación de estaciones del clima.
            return true;
            
        } catch (Exception ex) {
            // getMessage can be null, which log writes as the text null. The stack trace goes to
            // java.util.logging.
            Maintenance.log(ex.getMessage());
            Logger.getLogger(Maintenance.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    /**
     * Escapar un valor para usarlo dentro de un literal de texto SQL.
     * @param value : valor a escapar
     * @return valor escapado
     */
    private static String sqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        // A value a'b\c becomes a''b\\c. The quote replacement adds no backslashes, so the order
        // of the two replacements does not change the result.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    /**
     * Mantener la cantidad de 3 meses de registros de datos del clima
     * en la base de datos.
     * @return true si fue exitoso el proceso
     */
    public static boolean mantenerClima() {
        Calendar cal = Calendar.getInstance();
        // Calendar.add clamps the day to the length of the target month, so day 31 of month 05
        // gives day 28 or 29 of month 02.
        cal.add(Calendar.MONTH, -3);
        String yyyy = "" + cal.get(Calendar.YEAR);
        String MM = "" + (cal.get(Calendar.MONTH)+1);
        String dd = "" + cal.get(Calendar.DAY_OF_MONTH);
        // The padding gives the yyyy-MM-dd form. Only rows strictly before midnight of that day
        // are deleted, so the cutoff day itself is kept.
        MM = MM.length() == 1 ? "0" + MM : MM;
        dd = dd.length() == 1 ? "0" + dd : dd;
        String datetime = yyyy + "-" + MM + "-" + dd;
        // Runs through bash with the same environment credentials. The result is the exit status
        // of mysql.
        return Maintenance.command("mysql --user=" + mysqlUser +
                " --database=poseidon --execute=\"DELETE FROM TP_ClimaDatos WHERE Datetime < '" +
                datetime + " 00:00:00';\";", mysqlPass);
    }
    
}
