/*
 * Reads and writes a header and entity records at byte offsets in one file opened for reading and
 * writing, through a single FileChannel whose position each call sets before reading or writing.
 */
package org.peltevia.handwrite.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class DataOperator {
	private FileChannel fc;
	private RandomAccessFile raf;

	public DataOperator(File file) throws FileNotFoundException {
		raf = new RandomAccessFile(file, "rw");
		fc = raf.getChannel();
	}

	public void close() {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
			}
		}
	}

	public EntityStruct getEntity(int pos) throws IOException {
		// An entity starts with its marker bytes, two more bytes and a 4-byte total size; with a
		// 4-byte marker that's a 10-byte header whose size int starts at offset 6.
		int buffSize = EntityStruct.startEntity.length +2 + 4;
		ByteBuffer headerBB = ByteBuffer.allocate(buffSize);
		fc.position(pos);
		fc.read(headerBB);
		((Buffer) headerBB).flip();
		((Buffer) headerBB).position(buffSize - 4);
		int biSize = headerBB.getInt();
		// The entity is re-read from its start, header included, using the stored size.
		fc.position(pos);
		ByteBuffer entityBB = ByteBuffer.allocate(biSize);
		fc.read(entityBB);
		EntityStruct es = new EntityStruct();
		es.fillByteBuffer(entityBB.array());

		return es;
	}

	public List<float[]> getCoordByIndex(int index) {
		return null;
	}

	public HeaderStruct getHeader() throws IOException {
		HeaderStruct hs = new HeaderStruct();
		fc.position(0);
		ByteBuffer hsBB = ByteBuffer.allocate(hs.getByteLength());
		fc.read(hsBB);
		hs.fillByteBuffer(hsBB.array());
		return hs;
	}

	public int writeHeader(HeaderStruct hs) throws IOException {
		fc.position(0);
		return fc.write(hs.getByteBuffer());
	}

	public int addCoord(int index) {
		return 0;
	}

	public int delCoord(int index) {
		return 0;
	}

	public void writeEntity(EntityStruct es) throws IOException {
		int pos = es.getPosition();
		fc.position(pos);
		fc.write(es.getByteBuffer());
	}
}
