package maintenance;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Clase de acceso a la base de datos poseidon del servidor local.
 */
public class DBPoseidon {
    
    // Conexión abierta con la base de datos.
    private Connection connection;
    
    /**
     * Abrir la conexión con la base de datos poseidon.
     * @param mysqlUser : usuario de la base de datos
     * @param mysqlPass : contraseña del usuario
     * @throws SQLException
     */
    public DBPoseidon(String mysqlUser, String mysqlPass) throws SQLException {
        connection = DriverManager.getConnection("jdbc:mysql://localhost/poseidon", mysqlUser, mysqlPass);
    }
    
    /**
     * Ejecutar una consulta de selección.
     * @param sql : consulta a ejecutar
     * @return colección de resultados
     * @throws SQLException
     */
    public ResultSet select(String sql) throws SQLException {
        // Cada consulta usa su propio Statement, así un ResultSet abierto no se cierra con la siguiente.
        return connection.createStatement().executeQuery(sql);
    }
    
}
