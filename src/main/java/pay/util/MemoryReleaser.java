/*
 * Clears the slots of the given array and requests garbage collection. The caller's own variables
 * still hold their objects, and any exception is swallowed.
 */
package pay.util;

import android.content.Context;

public class MemoryReleaser{

	public void releaseMemoryWithContext(Context context, Object... objects){
		try{
			for(int i=0;objects != null && i<objects.length;i++){
				objects[i] = null;
			}
			System.gc();
		}catch(Exception e){

		}
	}

    public void releaseMemory(Object... objects){
		try{
			for(int i=0;objects != null && i<objects.length;i++){
				objects[i] = null;
			}
			System.gc();
		}catch(Exception e){

		}
	}
}
