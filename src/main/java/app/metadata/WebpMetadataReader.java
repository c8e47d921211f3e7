package app.metadata;

import app.log.LogHelper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extracts the EXIF, XMP and ICC chunks of an extended WebP file.
 */
class WebpMetadataReader extends MetadataScanner{
	// RIFF tags
	private static final byte[] riffTag = {0x52, 0x49, 0x46, 0x46};
	private static final byte[] webpTag = {0x57, 0x45, 0x42, 0x50};

	// Chunk tags
	private static final byte[] vp8xTag = {0x56, 0x50, 0x38, 0x58};
	private static final byte[] exifTag = {0x45, 0x58, 0x49, 0x46};
	private static final byte[] xmpTag = {0x58, 0x4D, 0x50, 0x20};
	private static final byte[] iccTag = {0x49, 0x43, 0x43, 0x50};

	/**
	 * These are set only when a chunk is found, so data from an earlier call stays until drained.
	 */
	private byte[] exifData;
	private byte[] xmpData;
	private byte[] iccData;
	
	public WebpMetadataReader(){
	}
	
	public void readMetadata(InputStream stream, int options){
		EndianReader webpReader;
		int wanted;
		
		// Only the three metadata flags matter. If none is requested, the stream is never touched.
		wanted = (FLAG_EXIF|FLAG_XMP|FLAG_OTHER)&options;
		
		if(wanted==0){
			return;
		}
		// Values are little-endian. A RIFF size of 1000 puts the end at position 1008.
		webpReader = new EndianReader(stream);
		webpReader.setBigEndian(false);
		
		// Has to start with "RIFF", the RIFF size, then "WEBP"
		try{
			byte[] tag;
			long startPos;
			long endPos;
			long size;
			int i;
			
			tag = new byte[4];
			
			webpReader.readFully(tag, 0, 4);
			if(!bytesEqual(tag, riffTag)){
				return;
			}
			
			// The RIFF size does not count the "RIFF" tag and the size field
			endPos = webpReader.readUnsignedInt()+8;
			
			webpReader.readFully(tag, 0, 4);
			if(!bytesEqual(tag, webpTag)){
				return;
			}
			
			for(i=0;;i++){
				long extraRead;
				
				webpReader.readFully(tag, 0, 4);
				size = webpReader.readUnsignedInt();
				
				// The size must fit an int for readBytes; a zero size also ends the scan.
				if(size<=0||size>Integer.MAX_VALUE){
					return;
				}
				// startPos is just past the 8-byte chunk header.
				startPos = webpReader.getPosition();
				
				// The (X) Extended File Format
				if(i==0){
					short flags;
					
					// Metadata chunks only exist when the first chunk is VP8X
					if(!bytesEqual(tag, vp8xTag)){
						LogHelper.info(this, "Not extended format");
						return;
					}
					// Only the flags byte is read here, and the rest of VP8X is skipped below.
					// Wanted bits for types the file declares absent are cleared.
					flags = webpReader.readUnsignedByte();
					if((flags&(1<<3))==0){
						// Disable the Exif flag
						wanted &= ~FLAG_EXIF;
					}
					if((flags&(1<<2))==0){
						// Disable the XMP flag
						wanted &= ~FLAG_XMP;
					}
					if((flags&(1<<5))==0){
						// Disable the Other flag
						wanted &= ~FLAG_OTHER;
					}
					if(wanted==0){
						LogHelper.info(this, "No metadata: flags=" + flags + ",options=" + options);
						return;
					}
				}
				
				else if((wanted&FLAG_EXIF)!=0&&bytesEqual(tag, exifTag)){
					// Clearing the bit means only the first chunk of each type is kept.
					exifData = webpReader.readBytes((int)size);
					
					// One metadata type read. Reset the options
					wanted &= ~FLAG_EXIF;
					if(wanted==0){
						return;
					}
				}
				else if((wanted&FLAG_XMP)!=0&&bytesEqual(tag, xmpTag)){
					xmpData = webpReader.readBytes((int)size);
					
					// One metadata type read. Reset the options
					wanted &= ~FLAG_XMP;
					if(wanted==0){
						return;
					}
				}
				else if((wanted&FLAG_OTHER)!=0&&bytesEqual(tag, iccTag)){
					iccData = webpReader.readBytes((int)size);
					
					// One metadata type read. Reset the options
					wanted &= ~FLAG_OTHER;
					if(wanted==0){
						return;
					}
				}
				
				// Chunks are padded to an even size
				if((size&1)==1){
					// For example, a 13-byte chunk occupies 14 bytes.
					size++;
				}
				
				if(size+startPos==endPos){
					return;
				}
				else if(size+startPos>endPos){
					break;
				}
				else{
					// Subtracts what was already read (the flags byte or a whole payload) so only
					// the remainder is skipped.
					extraRead = size+startPos-webpReader.getPosition();
					if(extraRead>0){
						webpReader.skipFully(extraRead);
					}
				}
			}
			// Reached only when a chunk runs past the RIFF end. It is caught below and logged, and
			// data read so far is kept.
			throw new IOException("Encountered WebP file with invalid chunk size");
		}
		catch(EOFException e){
			// Truncated file: keep whatever was read so far
		}
		catch(IOException|OutOfMemoryError e){
			// OutOfMemoryError covers a large chunk size handed to readBytes.
			e.printStackTrace();
		}
	}
	
	/**
	 * dst needs at least three slots, filled as Exif, XMP, ICC; a type not found gives null. The
	 * fields are cleared, so a second call yields nulls.
	 */
	@Override
	public void drainMetadata(byte[][] dst){
		dst[0] = exifData;
		dst[1] = xmpData;
		dst[2] = iccData;
		exifData = null;
		xmpData = null;
		iccData = null;
	}
}
