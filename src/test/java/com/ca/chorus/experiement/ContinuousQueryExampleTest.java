package com.ca.chorus.experiement;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;

/**
 * Runs the example in Teiid Embedded over H2: a row inserted after the continuous query started is
 * delivered once the message bus tells of the change.
 */
public class ContinuousQueryExampleTest {

    @Test(timeout = 60000)
    public void continuousQueryDeliversRowInsertedAfterChange() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ContinuousQueryExample.run(new BufferedReader(new StringReader("two\n")), new PrintStream(output, true));

        assertTrue(output.toString(), output.toString().contains("2 two"));
    }
}
