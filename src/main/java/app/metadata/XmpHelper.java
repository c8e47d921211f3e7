/*
 * Converts IPTC records held in Photoshop APP13 metadata to and from the app's named text fields.
 * collectTextFields folds records into one value per tag type, joining keyword and
 * subject-reference entries with newlines, then copies the values for tags that MetadataModel
 * defines into a map keyed by field name. buildSegment reverses this: it splits joined values into
 * one record per non-empty line, writes an IPTC block and wraps it through writeSegmentBytes into
 * an APP13 segment with marker and length. Errors are printed and give null, an empty string or an
 * unchanged map.
 */
package app.metadata;

import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.ByteConversions;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcParser;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;

public class XmpHelper {

	/**
	 * Merges into textFields without clearing it. A null iptc, or a failure reading the field list,
	 * leaves textFields unchanged.
	 */
	public static void collectTextFields(JpegPhotoshopMetadata iptc, HashMap<String, String> textFields){
		if(iptc==null)return;
		
		SparseArray<String> fieldMap;
		
		fieldMap = new SparseArray<String>();
		
		try{
			List<IptcRecord> fieldList;
			
			fieldList = iptc.photoshopApp13Data.getRecords();
			for(int i=0; i<fieldList.size(); i++){
				// Each record has its own try, so one record that fails to decode is skipped while
				// the rest are still collected.
				try{
					IptcRecord f;
					
					f = fieldList.get(i);
					// Multiple lists and/or multivalued text fields are
					// somewhat common. To keep it simple, collect them
					// all into one entry per tag.  Otherwise, the tag :
					// value mapping gets awkward.
					int tagValue;
					
					tagValue = f.iptcType.getType();
					if(isTextTag(tagValue)){
						String textValue;
						
						textValue = f.getValue();
						if(textValue==null)continue;
						
						textValue = textValue.trim();
						if(textValue.length()>0){
							// Add the textValue to the buffer
							String oldValue;
							
							oldValue = fieldMap.get(tagValue);
							if(oldValue==null){
								fieldMap.put(tagValue, textValue);
							}
							else{
								// Repeated text tags accumulate, so keyword records "cat" then
								// "dog" become "cat\ndog", the form buildSegment later splits back
								// into records.
								fieldMap.put(tagValue, oldValue + "\n" + textValue);
							}
						}
					}
					else{
						// Any other tag keeps only its last record, since a later put replaces the
						// earlier value; a null value is stored and then dropped by the null check
						// during mapping.
						fieldMap.put(tagValue, f.getValue());
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return;
		}
		
		// Map the fields onto textFields
		for(MetadataModel.TagDefinition td : MetadataModel.getTagDefinitions()){
			MetadataModel.IptcInfo iptcInfo;
			
			iptcInfo = td.iptcInfo;
			if(iptcInfo!=null){
				String value;
				
				value = fieldMap.get(iptcInfo.tag.getType());
				if(value!=null){
					// Values of non-text tags were stored untrimmed, so trimming here keeps blank
					// values out of textFields.
					value = value.trim();
					if(value.length()>0){
						textFields.put(td.name, value);
					}
				}
			}
		}
	}
	
    /**
     * Re-serializes the records as they were read rather than any edited values; null input gives
     * null.
     */
    public static byte[] getApp13Bytes(JpegPhotoshopMetadata iptc) {
    	if(iptc==null)return null;
    	
    	return writeSegmentBytes(iptc.photoshopApp13Data);
    }
    
    private static boolean isTextTag(int tagValue){
		return tagValue==IptcTypes.KEYWORDS.getType()
			||	tagValue==IptcTypes.SUBJECT_REFERENCE.getType();
    }
    
    /**
     * Lists one name: value line per record; any failure discards the partial text and returns an
     * empty string.
     */
    public static String dumpText(JpegPhotoshopMetadata iptc) {
    	if(iptc==null)return "";
    	
    	try{
	    	StringBuilder buf;
	    	
	    	buf = new StringBuilder();

    		List<IptcRecord> fieldList;
    		
    		fieldList = iptc.photoshopApp13Data.getRecords();
    		for(int i=0; i<fieldList.size(); i++){
    			IptcRecord f;
    			
    			f = fieldList.get(i);
    			buf.append(f.iptcType.getName());
    			buf.append(": ");
    			buf.append(f.getValue());
    			buf.append("\n");
    		}
	    	
	    	return buf.toString();
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return "";
    	}
    }

	/**
	 * Builds marker, length and data, where the length counts its own two bytes but not the
	 * marker: 100 bytes of IPTC data give FF ED, 00 66 (102), then the data, 104 bytes in all.
	 */
	private static byte[] writeSegmentBytes(PhotoshopApp13Data outputSet) {
	    byte[] iptcBytes;
	    ByteArrayOutputStream baos;
	
	    baos = null;
	    try {
	        // get the binary IPTC block
	        iptcBytes = new IptcParser().writePhotoshopApp13Segment(outputSet);
	        
	        // create output stream that we are going to build our segment into
	        baos = new ByteArrayOutputStream();
	        
	        // APP13 marker
	        baos.write(ByteConversions.toBytes((short) 0xffed, ByteOrder.BIG_ENDIAN));
	        
	        // write the length of the segment, including the 2 bytes of the length itself
	        baos.write(ByteConversions.toBytes((short) (iptcBytes.length + 2), ByteOrder.BIG_ENDIAN));
	
	        // write the segment data
	        baos.write(iptcBytes);
	
	        return baos.toByteArray();
	    } catch(ImageWriteException write) {
	    	write.printStackTrace();
	    	return null;
	    } catch(IOException ioExpt) {
	        ioExpt.printStackTrace();
	        return null;
	    } finally {
			// Runs after toByteArray has already made its copy, so the reset cannot empty the
			// returned array.
			if(baos!=null){
		        // clean up
		        baos.reset();
		        try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	    }
	}
	
	public static byte[] buildSegment(MetadataModel meta){
		List<IptcBlock> iptcBlocks;
		List<IptcRecord> iptcDirectoryFields;
		
		iptcBlocks = new ArrayList<IptcBlock>();
		iptcDirectoryFields = new ArrayList<IptcRecord>();
		for(MetadataModel.MetadataEntry me : meta.getEntries()){
			MetadataModel.IptcInfo ii;
			
			ii = me.getIptcInfo();
			if(ii!=null){
				String value;
				
				value = me.getOriginalValue();
				if(value.trim().length()>0){
					if(isTextTag(ii.tag.getType())){
						// One field per line in the field buffer
						int n;
						String[] lines;
						
						lines = value.split("\n");
						
						// Compacts trimmed non-empty lines to the front of the array in place:
						// "a\n \n b" leaves "a","b" with n=2, so blank lines produce no records.
						n = 0;
						for(int i=0; i<lines.length; i++){
							lines[i] = lines[i].trim();
							if(lines[i].length()>0){
								lines[n] = lines[i];
								n++;
							}
						}
						
						if(n>0){
							for(int i=0; i<n; i++){
								iptcDirectoryFields.add(new IptcRecord(ii.tag, lines[i]));
							}
						}
					}
					else{
						iptcDirectoryFields.add(new IptcRecord(ii.tag, value));
					}
				}
			}
		}
		
		byte[] iptcBytes;
		
		try{
			iptcBytes = new IptcParser().writeIPTCBlock(iptcDirectoryFields);
		} catch (ImageWriteException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		// Wraps the written IPTC bytes in one block with an empty name.
		iptcBlocks.add(new IptcBlock(1028, new byte[]{}, iptcBytes));

		// The record list is passed alongside the block, and writePhotoshopApp13Segment serializes
		// both into the segment body.
		return writeSegmentBytes(new PhotoshopApp13Data(iptcDirectoryFields, iptcBlocks));
	}
}
