package mx.com.elrorel.axphone.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All public methods are static synchronized on FileHelper.class, so a copy, unzip or delete
 * blocks every other FileHelper call until it finishes.
 */
public final class FileHelper {
	
	/**
	 * The existence check and the copy run under one lock, so two FileHelper callers can't both
	 * copy to the same target. Other writers of the file are not covered.
	 */
	public static synchronized void copyIfNotExist(Context context, int ressourceId, String target) throws IOException {
		File targetFile = new File(target);
		if(!targetFile.exists()) {
			copyFromPackage(context, ressourceId, targetFile.getAbsolutePath());
		}
		else {
			CrittercismHelper.leaveBreadcrumb("FileAlreadyExisted_%s", target);
		}
	}
	
	public static synchronized void copyFromPackage(Context context, int ressourceId, String target) throws IOException {
		CrittercismHelper.leaveBreadcrumb("CopyingFileFromPackage_%s", target);
	    Resources res = context.getResources();
	    // Opening the output first creates or truncates target before the resource is read.
	    FileOutputStream output = new FileOutputStream(target);

	    InputStream input = res.openRawResource(ressourceId);
	    copyFile(input, output);  
	}
	
	public static synchronized void copyFile(String src, String dst) throws IOException {
		CrittercismHelper.leaveBreadcrumb("CopyingFile_%s_to_%s", src, dst);
	    
	    // Opened first, so a missing source throws before dst is created or truncated.
	    InputStream inputStream = new FileInputStream(src);
	    
		File file = new File(dst);
		file.createNewFile();
		FileOutputStream outputStream = new FileOutputStream(dst);

	    copyFile(inputStream, outputStream);
	    
	    // With ownerOnly true, the copy is made readable and writable by the app, and other users
	    // keep only the rights the file was created with.
	    file.setReadable(true, true);
	    file.setWritable(true, true);
	    
	    String msg = String.format("File copied [%s] -> [%s]", src, dst);
	    // Read after copyFile has closed the stream, so the length covers all written bytes.
	    String msg2 = String.format("File size: [%s]", file.length());
	    
	    Log.d("FileHelper", null, msg);
	    Log.d("FileHelper", null, msg2);
	}
	
	/**
	 * Closes both streams when done, so callers must not use either afterwards.
	 */
	private static void copyFile(InputStream input, FileOutputStream output) throws IOException {
		
		byte[] buff = new byte[8192];
		
		// The buffer size matches the read chunk, so a full 8192-byte chunk is written straight
		// through instead of being copied into bos.
		BufferedOutputStream bos = new BufferedOutputStream(output, buff.length);
		int bytesRead;
		try {
			while((bytesRead = input.read(buff)) > 0) {
				bos.write(buff, 0, bytesRead);
			}
			
			// bos is never closed and output is closed directly, so this flush is what moves the last
			// buffered bytes into the file.
			bos.flush();
		}
		finally {
			// Both streams are closed even when a read or write fails.
			output.close();
			
			input.close();
		}
		
		CrittercismHelper.leaveBreadcrumb("FileCopied");
	}
	
	/**
	 * Renames a file.
	 * 
	 * @param fileName The current path of the file.
	 * @param newFileName The new path of the file.
	 */
	public static synchronized void renameFile(String fileName, String newFileName) {

		File file = new File(fileName);
		File newFile = new File(newFileName);
		file.renameTo(newFile);
	}
	
	/**
	 * Extract the contents of a zip file into a directory.  Zip files will be
	 * completely extracted, i.e. if there are folders, they will be created and the
	 * files inside those folders will be extracted too.
	 * 
	 * @param context Used to access the resource package.
	 * @param resId The id for the zip file to extract.
	 * @param dest Where to extract the zip file contents to.
	 * @return The list of files extracted.
	 */
	public static synchronized String[] unzip(Context context, int resId, String dest) {
		// Automatically replace files.
		return unzip(context, resId, dest, true);
	}
	
	/**
	 * Extract the contents of a zip file into a directory.  Zip files will be
	 * completely extracted, i.e. if there are folders, they will be created and the
	 * files inside those folders will be extracted too.
	 * 
	 * @param context Used to access the resource package.
	 * @param resId The id for the zip file to extract.
	 * @param dest Where to extract the zip file contents to.
	 * @param replaceFiles Indicates if files should be replaced if they already exist in
	 * 						the destination folder.
	 * @return The list of files extracted.
	 */
	public static synchronized String[] unzip(Context context, int resId, String dest, boolean replaceFiles) {
		
		// Stays null when the inner unzip throws, so callers get null rather than an empty array.
		String[] extractedFiles = null;
		
		CrittercismHelper.leaveBreadcrumb("ExtractingFileFromPackage_%s", dest);
		
		if(replaceFiles) {
			CrittercismHelper.leaveBreadcrumb("ReplacingExistingFiles");
		}
		
	    Resources res = context.getResources();
	    
	    // Closed by the inner unzip when it closes the ZipInputStream that wraps it.
	    InputStream fileInputStream = res.openRawResource(resId);
	    
	    try {
			extractedFiles = unzip(fileInputStream, dest, replaceFiles);
		} catch (IOException e) {
			Log.e("FileHelper", null, "An error occurred while extracting a file.", e);
		}
	    
	    return extractedFiles;
	}
	
	/**
	 * Extract the contents of a zip file into a directory.  Zip files will be
	 * completely extracted, i.e. if there are folders, they will be created and the
	 * files inside those folders will be extracted too.
	 * 
	 * @param src The path to the zip file.
	 * @param dest Where to extract the zip file contents to.
	 * @return The list of files extracted.
	 */
	public static synchronized String[] unzip(String src, String dest) {
		// Automatically replace existing files.
		return unzip(src, dest, true);
	}
	
	/**
	 * Extract the contents of a zip file into a directory.  Zip files will be
	 * completely extracted, i.e. if there are folders, they will be created and the
	 * files inside those folders will be extracted too.
	 * 
	 * @param src The path to the zip file.
	 * @param dest Where to extract the zip file contents to.
	 * @param replaceFiles Indicates if files should be replaced if they already exist in
	 * 						the destination folder.
	 * @return The list of files extracted.
	 */
	public static synchronized String[] unzip(String src, String dest, boolean replaceFiles) {
		
	    String[] extractedFiles = null;
	    
		try {
			FileInputStream fileInputStream = new FileInputStream(src);
			extractedFiles = unzip(fileInputStream, dest, replaceFiles);
		}
		catch(FileNotFoundException fne) {
			Log.e("FileHelper", null, "Unable to find the file to extract:\n" + src, fne);
		  } 
		catch (IOException e) {
			Log.e("FileHelper", null, "An error occurred while extracting the file:\n" + src, e);
		}
	    
	    return extractedFiles;
	}
	
	/**
	 * Returns only regular files that were actually written. Directories and skipped entries are
	 * left out, and an archive with no file entries yields an empty array.
	 */
	private static synchronized String[] unzip(InputStream input, String dest, boolean replaceFiles) throws IOException {
		CrittercismHelper.leaveBreadcrumb("StartingExtraction");
		
	    ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(input));
	    ZipEntry zipEntry;
	    int count;
	    byte[] buff = new byte[8192];
	    String entryPath = "";
	    ArrayList<String> extractedFiles = new ArrayList<String>();
	    
	    // The destination is created up front; each file entry creates its own parent folders, so
	    // entries in subfolders need no directory entry before them.
	    new File(dest).mkdirs();
	    
	    // getCanonicalPath drops a trailing separator, so it is added back whether or not dest had
	    // one: "/data/x/" and "/data/x" both give "/data/x/", which "/data/xy/a" does not start with.
	    String destPrefix = new File(dest).getCanonicalPath();
	    if(!destPrefix.endsWith(File.separator)) {
	    	destPrefix += File.separator;
	    }
	    
	    try {
		    while((zipEntry = zipInputStream.getNextEntry()) != null) {
		    	// You need to combine all of these parts to get the real path.
		        entryPath = zipEntry.getName();
		        // The entry name is joined to dest as a child path: "out" or "out/" with "a/b.txt"
		        // gives "out/a/b.txt".
		        entryPath = new File(dest, entryPath).getPath();
		        
		        File entryFile = new File(entryPath);
		        
		        // Entries whose canonical path leaves the destination, such as "../x", are skipped
		        // and not listed.
		        if(!isWithin(destPrefix, entryFile)) {
		        	CrittercismHelper.leaveBreadcrumb("FileNotExtracted_OutsideDestination_%s", zipEntry.getName());
		        	continue;
		        }
		        
		        if(zipEntry.isDirectory()) {
		        	CrittercismHelper.leaveBreadcrumb("CreatingDirectoryForExtraction_%s", zipEntry.getName());
		        	entryFile.mkdirs();
		        }
		        else {
		        	// Don't write files that exist if not replacing them.
		        	if(!replaceFiles && entryFile.exists()) {
		        		CrittercismHelper.leaveBreadcrumb("FileNotExtracted_AlreadyExisted_%s", entryPath);
		        		continue;
		        	}
		        	
		        	CrittercismHelper.leaveBreadcrumb("ExtractingFile_%s", entryPath);
		        	
		        	File extractedFile = new File(entryPath);
		        	extractedFile.getParentFile().mkdirs();
		        	FileOutputStream fileOutputStream = new FileOutputStream(extractedFile);
		        	BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 8192);
		        	
		        	try {
				        // Loop while there is still data for this particular zip file.
				        while((count = zipInputStream.read(buff, 0, 8192)) != -1) {
				        	bufferedOutputStream.write(buff, 0, count);
				        }
				  
				        bufferedOutputStream.flush();
		        	}
		        	finally {
		        		bufferedOutputStream.close();
		        	}
			        
			        // Recorded as dest joined with the entry name, not as the canonical path.
			        extractedFiles.add(entryPath);
			        
			        CrittercismHelper.leaveBreadcrumb("FileExtracted");
		        }
		    }
	    }
	    catch(Throwable t) {
	    	// Stop extracting and pass the failure on; the public unzip methods return null for an
	    	// IOException.
	    	Log.e("FileHelper", null, "An error occurred while extracting the zip file.", t);
	    	throw t;
	    }
	    finally {
	    	// This also closes the stream passed in.
	    	zipInputStream.close();
	    }
	    
	    return extractedFiles.toArray(new String[extractedFiles.size()]);
	} 
	
	private static boolean isWithin(String destPrefix, File target) throws IOException {
		String targetPath = target.getCanonicalPath();
		// The second test accepts the destination folder itself, whose canonical path lacks the
		// trailing separator: "/data/x" plus "/" equals "/data/x/".
		return targetPath.startsWith(destPrefix) || (targetPath + File.separator).equals(destPrefix);
	}
			
	public static synchronized void deleteFile(File path, String filename) {
		File file = new File(path, filename);
		String filePath = file.getAbsolutePath();
		
		CrittercismHelper.leaveBreadcrumb("DeletingFile_%s", filePath);
		Log.d("Initialization", "Libraries", "Deleting file [%s]", filePath);
		
		// delete returns false both for a missing file and for a non-empty directory, so both end
		// up in the failure branch.
		if(file.delete()) {
			Log.d("Initialization", "Libraries", "File deleted!");
			CrittercismHelper.leaveBreadcrumb("FileDeleted");
		}
		else {
			Log.d("Initialization", "Libraries", "Couldn't delete file");
			CrittercismHelper.leaveBreadcrumb("DeletingFileFailed");
		}
	}
}
