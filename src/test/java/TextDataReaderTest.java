/*
 * Loads chunk 1 of the test file before each test and checks record seeking. A record's '+'
 * numbers fill the nine values, the last one becoming currentValue, and its text lines follow
 * until the next record. A missing record clears both. The last test reads chunks directly,
 * including through a stream that returns at most three bytes per read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** Reads chunk 1 of testdata.msr: "<1 +5 +17 +3", NAME, "<2", first, an empty line, third, "<12 +7". */
public class TextDataReaderTest {
	TextDataReader reader = new TextDataReader(new ImageLoader());

	@Before
	public void load() {
		reader.load("testdata", 1);
	}

	@Test
	public void recordValuesAndTheLastOneAsBackTarget() {
		assertTrue(reader.seekRecord(1));
		// Unused slots of the nine stay 0.
		assertArrayEquals(new int[] { 5, 17, 3, 0, 0, 0, 0, 0, 0 }, reader.values);
		assertEquals(3, reader.currentValue);
		assertEquals("NAME", reader.readTextToken());
		assertNull("the text ends at the next record", reader.readTextToken());

		assertTrue(reader.seekRecord(12));
		assertEquals(7, reader.values[0]);
		assertEquals(7, reader.currentValue);
	}

	@Test
	public void recordWithoutValuesHasNoBackTargetAndReadsAllItsLines() {
		assertTrue(reader.seekRecord(2));
		assertEquals(0, reader.values[0]);
		assertEquals(0, reader.currentValue);
		assertEquals("first", reader.readTextToken());
		// An empty line reads as an empty string, unlike the end of the text, which reads as null.
		assertEquals("", reader.readTextToken());
		assertEquals("third", reader.readTextToken());
		assertNull(reader.readTextToken());
	}

	@Test
	public void missingRecordReadsAsNoValuesAndNoText() {
		// Seeking a present record first means the failed seek must clear the values it left
		// behind.
		reader.seekRecord(1);
		assertFalse(reader.seekRecord(3));
		assertArrayEquals(new int[9], reader.values);
		assertEquals(0, reader.currentValue);
		assertNull(reader.readTextToken());
	}

	@Test
	public void chunksReadOneAfterAnotherAndThroughShortReads() {
		ImageLoader file = new ImageLoader();
		file.openChunkFile("testdata");
		// Both chunks come from one opened file, chunk 0 first and then chunk 1.
		assertEquals("<1 +9\nother", new String(file.getChunkBytes(0), 0, 11));
		assertEquals("<1 +5", new String(file.getChunkBytes(1), 0, 5));

		file.openChunkFile("testdata");
		// Capping every read at 3 bytes means getChunkBytes has to keep reading until the whole
		// chunk is in.
		file.chunkStream = new FilterInputStream(file.chunkStream) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 3));
			}
		};
		assertEquals("<1 +5 +17", new String(file.getChunkBytes(1), 0, 9));
	}
}
