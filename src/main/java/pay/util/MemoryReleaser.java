package pay.util;

import android.content.Context;

public class MemoryReleaser{

	@SuppressWarnings("unused")
	public void releaseMemoryWithContext(Context context, Object... objects){
		try{
			for(int i=0;objects != null && i<objects.length;i++){
				Object object = objects[i];
				objects[i] = null;
				if(objects[i] == null){

				}
			}
			System.gc();
		}catch(Exception e){

		}
	}

	@SuppressWarnings("unused")
    public void releaseMemory(Object... objects){
		try{
			for(int i=0;objects != null && i<objects.length;i++){
				Object object = objects[i];
				objects[i] = null;
				if(objects[i] == null){

				}
			}
			System.gc();
		}catch(Exception e){

		}
	}
}
