/*
 * Reads a stream fully into a string, and keeps a file in external storage initialised to "0" when
 * it is missing or empty.
 */
package pay.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class StorageUtils{

	/**
	 * @param is
	 * @return content of the input stream
	 */
	public static String readStreamToString(InputStream is){
		// Assigned only after the whole stream is read, so any read error returns "" rather than
		// partial content.
		String result = "";
		ByteArrayOutputStream baos = null;
		try{
			baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[1024];
			int len = -1;
			while((len = is.read(byteBuffer)) != -1){
				baos.write(byteBuffer,0,len);
			}
			baos.close();
			is.close();
			// String.valueOf calls the stream's toString, which decodes with the platform default
			// charset.
			result = String.valueOf(baos);

		}catch (Exception e){

		}
		finally {
			// Closes again so both streams are released on the error path as well.
			if(baos != null){
				try{
					baos.close();
				}catch (Exception e){

				}
			}
			if(is != null){
				try{
					is.close();
				}catch(Exception e){

				}
			}
		}
		return result;
	}

    private static void closeStreams(FileOutputStream fos, FileInputStream fis) {
	    if(fos != null){
	    	try{
	    		fos.close();
	    	}catch(Exception e){

	    	}
	    }
	    if(fis != null){
	    	try{
	    		fis.close();
	    	}catch(Exception e){

	    	}
	    }
    }

	/**
	 * Writes "0" to the file when its content is empty; deletes it on error.<br>
	 *
	 * @param context
	 * @return True if the file was found empty and initialisation was attempted, otherwise, false
	 */
	public static boolean checkAndInitFile(Context context){
		boolean bool = false;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		File file = new File(Environment.getExternalStorageDirectory(),"");
		try{
			String fileContent = "";
			// Only a regular file with length above zero is read. A missing file, a directory or a
			// zero-length file all count as empty content.
			if(file.exists() && file.isFile() && file.length() > 0){
				fis = new FileInputStream(file);
				fileContent = StorageUtils.readStreamToString(fis);
			}
			if(TextUtils.isEmpty(fileContent)){
				// Returns true once this branch is entered, even if the write that follows fails.
				bool = true;
				fos = new FileOutputStream(file);
				fos.write("0".getBytes());
			}
		}catch(Exception e){
			try{
				// Any failure while reading or writing deletes the file, so the next call starts
				// from a missing file.
				file.delete();
			}catch(Exception e2){

			}
		}finally{
			StorageUtils.closeStreams(fos,fis);
		}
		return bool;
	}
}
