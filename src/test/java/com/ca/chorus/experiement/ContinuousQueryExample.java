package com.ca.chorus.experiement;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.teiid.adminapi.impl.ModelMetaData;
import org.teiid.jdbc.RequestOptions;
import org.teiid.jdbc.StatementCallback;
import org.teiid.jdbc.TeiidStatement;
import org.teiid.runtime.EmbeddedConfiguration;
import org.teiid.runtime.EmbeddedServer;
import org.teiid.translator.jdbc.h2.H2ExecutionFactory;

/**
 * Does the host's part: runs a continuous query through the translator in Teiid Embedded over an
 * in-memory H2 table, and inserts each line of the input as a new name, then tells the message bus.
 */
public class ContinuousQueryExample {

    public static void main(String[] args) throws Exception {
        run(new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    static void run(BufferedReader input, PrintStream output) throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        // The in-memory database lives as long as this connection is open.
        dataSource.setURL("jdbc:h2:mem:example");
        try (Connection h2 = dataSource.getConnection()) {
            h2.createStatement().execute("CREATE TABLE people (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100))");
            PreparedStatement insert = h2.prepareStatement("INSERT INTO people (name) VALUES (?)");
            insert.setString(1, "one");
            insert.execute();

            MessageBus messageBus = new MessageBus();
            H2ExecutionFactory h2Translator = new H2ExecutionFactory();
            h2Translator.start();
            ContinuousExecutionHandlingDelegateExecutionFactory<DataSource, Connection> translator =
                new ContinuousExecutionHandlingDelegateExecutionFactory<>(messageBus);
            translator.setDelegate(h2Translator);

            EmbeddedServer server = new EmbeddedServer();
            server.start(new EmbeddedConfiguration());
            server.addTranslator("continuous", translator);
            server.addConnectionFactory("h2", dataSource);
            ModelMetaData model = new ModelMetaData();
            model.setName("source");
            model.addSourceMapping("h2", "continuous", "h2");
            model.addProperty("importer.schemaPattern", "PUBLIC");
            server.deployVDB("example", model);

            // Names in the order the query delivers them, so each line waits for its own row.
            BlockingQueue<String> delivered = new LinkedBlockingQueue<>();
            try (Connection teiid = server.getDriver().connect("jdbc:teiid:example", null);
                 Statement statement = teiid.createStatement()) {
                statement.unwrap(TeiidStatement.class).submitExecute(
                    "SELECT id, name FROM people ORDER BY id", new StatementCallback() {
                        @Override
                        public void onRow(Statement s, ResultSet row) throws Exception {
                            output.println(row.getInt(1) + " " + row.getString(2));
                            delivered.add(row.getString(2));
                        }

                        @Override
                        public void onException(Statement s, Exception e) throws Exception {
                            // Closing the statement at the end of input cancels the query; that is no error.
                            if (!s.isClosed()) {
                                e.printStackTrace(output);
                            }
                        }

                        @Override
                        public void onComplete(Statement s) {
                        }
                    }, new RequestOptions().continuous(true));
                // Waits for the first run, so every line is inserted after the query has started.
                delivered.take();
                for (String line; (line = input.readLine()) != null; ) {
                    insert.setString(1, line);
                    insert.execute();
                    messageBus.change();
                    while (!delivered.take().equals(line)) {
                        // Skips the rows that were there before.
                    }
                }
            }
            server.stop();
        }
    }
}
