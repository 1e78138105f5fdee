/*
 * Checks that sanitizeFileName swaps characters that are illegal in file names for underscores and
 * leaves a valid name unchanged, and that readFile gives null for a missing file.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileUtilsTest {

    @Test
    public void sanitizeFileNameReplacesIllegalCharactersAndKeepsValidNames() {
        // Each of : * ? | becomes one underscore, and the extension stays as it was.
        assertEquals("a_b_c_d_.png", FileUtils.sanitizeFileName("a:b*c?d|.png"));
        // Callers reject a name by comparing it with its sanitized form.
        assertEquals("Screenshot 2024-01-01", FileUtils.sanitizeFileName("Screenshot 2024-01-01"));
    }

    @Test
    public void readFileOfAMissingFileIsNull() {
        assertNull(FileUtils.readFile("/no/such/dir/version.json"));
    }
}
