package app.metadata;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class to read numbers in different byte orders from an input stream
 * through {@link EndianReader#setBigEndian(boolean)}.
 *
 */
public class EndianReader{
	private InputStream stream;
	private boolean bigEndian;
	/**
	 * position counts only bytes consumed through this reader, starting at 0. limit is an absolute
	 * position compared against it; a negative limit means none.
	 */
	private long position;
	private long limit;
	
	public EndianReader(InputStream stream){
		this.stream = stream;
		bigEndian = true;
		position = 0;
		limit = -1;
	}
	
	public void setBigEndian(boolean bigEndian){
		this.bigEndian = bigEndian;
	}
	
	public long getLimit(){
		return limit;
	}
	
	public boolean isWithinLimit(long position) {
		if(limit<0)return true;
		return position<=limit;
	}
	
	public long getPosition(){
		return position;
	}
	
	/**
	 * Sets a new read limit (negative for none) and returns the previous one.
	 * @param newLimit
	 */
	public long setLimit(long newLimit){
		long oldLimit;
		
		// Returning the old limit lets a caller bound a nested region and restore the outer limit
		// afterwards.
		oldLimit = limit;
		limit = newLimit;
		return oldLimit;
	}
	
	private long skipRaw(long nBytes) throws IOException {
		long cumsum;
		
		cumsum = 0;
		// Stops early when skip makes no progress. position moves only by what was actually
		// skipped.
		while(cumsum!=nBytes){
			long n;
			
			n = stream.skip(nBytes-cumsum);
			cumsum += n;
			if(n<1)break;
		}
		position += cumsum;
		return cumsum;
	}

	
	/**
	 * Forcibly skip n number of bytes from this stream.
	 * 
	 * @param nBytes Number of bytes to skip
	 * @throws IOException
	 */
	public void skipFully(long nBytes) throws IOException {
		long skipped;
		
		if(nBytes<0){
			throw new IllegalArgumentException("n must be zero or greater.");
		}
		// A skip past the limit is cut to the limit. When already at or beyond the limit, this
		// returns without skipping or throwing.
		if(limit>=0&&(limit-position)<nBytes){
			nBytes = limit-position;
			if(nBytes<=0)return;
		}
		skipped = skipRaw(nBytes);
		if(skipped!=nBytes){
			throw new EOFException(String.format("Unable to skip. Requested %d bytes but skipped %d.", nBytes, skipped));
		}
	}
	
	public long readLong() throws IOException {
        if(bigEndian){
        	// Casting sign-extends each byte, so every shifted byte is masked to its own 8 bits.
        	// Java evaluates operands left to right, so the first byte read lands in bits 56-63.
        	return ((long)readByte()<<56 & ~0xffffffffffffffl)|((long)readByte()<<48 & 0xff000000000000l)|((long)readByte()<<40 & 0xff0000000000l)|((long)readByte()<<32 & 0xff00000000l)|((long)readByte()<<24 & 0xff000000l)|((long)readByte()<<16 & 0xff0000l)|((long)readByte()<<8 & 0xff00l)|(long)readByte() & 0xffl;
        }
        else{
        	return ((long)readByte() & 0xffl)|((long)readByte()<<8 & 0xff00l)|((long)readByte()<<16 & 0xff0000l)|((long)readByte()<<24 & 0xff000000l)|((long)readByte()<<32 & 0xff00000000l)|((long)readByte()<<40 & 0xff0000000000l)|((long)readByte()<<48 & 0xff000000000000l)|((long)readByte()<<56 & ~0xffffffffffffffl);
        }
    }
	
	/**
	 * Read a single byte.
	 * 
	 * @return One byte
	 * @throws IOException
	 */
	public byte readByte() throws IOException {
		int i;
		
		// The limit is checked before reading, so nothing is consumed when the limit would be
		// passed.
		if(limit>=0&&position+1>limit)throw new EOFException("End of data reached.");
		if((i = stream.read())==-1)throw new EOFException("End of data reached.");
		position += 1;
		return (byte)i;
	}
	
	/**
	 * Read the next nBytes bytes into a new buffer.
	 * 
	 * @param nBytes Number of bytes to read
	 * @return The filled buffer
	 * @throws IOException
	 */
	public byte[] readBytes(int nBytes) throws IOException {
		byte[] buf;
		
		buf = new byte[nBytes];
		readFully(buf, 0, buf.length);
		return buf;
	}
	
	/**
	 * Read the next len bytes to the buffer, starting at off.
	 * 
	 * @param b Buffer to be filled
	 * @param off Offset of bytes to the actual buffer
	 * @param len Length of bytes to be filled
	 * @throws IOException
	 */
	public void readFully(byte[] b, int off, int len) throws IOException {
		int i;
		
		// The whole length is checked up front, so a read crossing the limit consumes nothing.
		// read may return fewer bytes than asked, hence the loop.
		if(limit>=0&&position+len>limit)throw new EOFException("End of data reached.");
		i = 0;
		while(i!=len){
			int n;
			
			n = stream.read(b, off+i, len-i);
			if(n==-1)throw new EOFException("End of data reached.");
			i += n;
		}
		position += i;
	}

	/**
	 * Read an next unsigned integer, according to byte order.
	 * @throws IOException
	 */
	public long readUnsignedInt() throws IOException {
        // Returned as a long so that FF FF FF FF reads as 4294967295, not -1.
        if(bigEndian){
        	return (long)readByte()<<24 & 0xff000000l|(long)readByte()<<16 & 0xff0000l|(long)readByte()<<8 & 0xff00l|(long)readByte() & 0xffl;
        }
        else{
        	return (long)readByte() & 0xffl|((long)readByte()<<8 & 0xff00l)|((long)readByte()<<16 & 0xff0000l)|((long)readByte()<<24 & 0xff000000l);
        }
    }

    /**
     * Read an next unsigned short, according to byte order.
     * @throws IOException
     */
    public int readUnsignedShort() throws IOException {
        // The result ranges from 0 to 65535.
        if(bigEndian){
            return (readByte()<<8&0xff00)|(readByte()&0xff);
        }
        else{
        	return (readByte()&0xff)|((readByte()<<8&0xff00));
        }
    }
    
    /**
     * Read an next unsigned byte.
     * @throws IOException
     */
    public short readUnsignedByte() throws IOException {
    	return (short)(readByte()&0xff);
    }
}
