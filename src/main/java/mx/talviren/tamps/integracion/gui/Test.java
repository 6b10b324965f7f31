package mx.talviren.tamps.integracion.gui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class Test{

	/**
	 * Puts FilePath.1, FilePath.2 and so on back together into FilePath, the inverse of split.
	 * Without FilePath.1 FilePath is left as it is.
	 */
	public static void join(String FilePath){
		if(!new File(FilePath+".1").exists()){
			return;
		}
		try(BufferedOutputStream outfile = new BufferedOutputStream(new FileOutputStream(FilePath))){
			int count = 1;
			File filename = new File(FilePath+"."+count);
			while(filename.exists()){
				try(InputStream infile = new BufferedInputStream(new FileInputStream(filename))){
					infile.transferTo(outfile);
				}
				count++;
				filename = new File(FilePath+"."+count);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes FilePath.1, FilePath.2 and so on, each at most splitlen bytes, and returns their
	 * absolute paths, or no path if the split fails. The size comes from file; the bytes are read
	 * from FilePath.
	 */
	public static ArrayList<String> split(File file,String FilePath, int chunks){
		long leninfile = 0;
		long leng = 0;
		int count = 1;
		ArrayList<String> names = new ArrayList<String>();
		try{    
			File filename = new File(FilePath);
			// 10 bytes in 3 chunks gives splitlen 4 and parts of 4, 4 and 2 bytes.
			long splitlen = (int)Math.ceil((double) file.length()/chunks);

			try(InputStream infile = new BufferedInputStream(new FileInputStream(filename))){
			BufferedOutputStream outfile;
			int data = infile.read();
			while(data != -1){
				filename = new File(FilePath+"."+count);
				outfile = new BufferedOutputStream(new FileOutputStream(filename));
				while(data != -1 && leng < splitlen){
					outfile.write(data);
					leng++;
					data = infile.read();
				}
				leninfile+=leng;
				leng = 0;
				outfile.close();
				names.add(filename.getAbsolutePath());
				count++;
			}
			}

		}catch (Exception e) {
			e.printStackTrace();
			names.clear();
		}
		return names;
	}    
	
	public static void main(String[] args) {
	}

}
