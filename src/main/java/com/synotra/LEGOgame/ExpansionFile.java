/*
 * Opens the app's APK expansion zip for the given main and patch versions, groups every zip entry
 * by the physical file that holds it, and registers each group with Fusion as name, offset and
 * compressed-length records. prepareExpansionFileForFusion must run before getAssetFileDescriptor,
 * because it sets the shared static expansionFile that the latter reads. Errors are logged, not
 * thrown.
 */
package com.synotra.LEGOgame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExpansionFile
{
	/**
	 * Assigned only in prepareExpansionFileForFusion, so it stays null until that method succeeds
	 * in opening the zip.
	 */
	private static ZipResourceFile expansionFile;
	
	private static Fusion.APKZipFileEntry createFusionZipEntryFromEntry(ZipResourceFile.ZipEntryRO zipEntry)
	{
		// Copies the entry's name, its byte offset inside the containing file, and its compressed
		// (stored) length rather than the uncompressed size.
		return new Fusion.APKZipFileEntry(zipEntry.mFileName, zipEntry.mOffset, zipEntry.mCompressedLength);
	}
	
	public static AssetFileDescriptor getAssetFileDescriptor(String name)
	{
		return expansionFile.getAssetFileDescriptor(name);
	}
	
	public static void prepareExpansionFileForFusion(Context context, int mainFileVersion, int patchFileVersion)
	{
		final String TAG = "ExpansionFile";
		
		try {
			Log.d(TAG, "prepareExpansionFileForFusion()  mainFileVersion = " + mainFileVersion + " patchFileVersion = " + patchFileVersion);
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, mainFileVersion, patchFileVersion);     
			ZipResourceFile.ZipEntryRO[] entries = expansionFile.getAllEntries();
			
			// Build a dictionary that holds a new entry value
			Map<File, List<Fusion.APKZipFileEntry>> fusionExpansionFiles = new HashMap<File, List<Fusion.APKZipFileEntry>>();  
			
			// Convert to Fusion's format
			for (int i = 0; i < entries.length; i++)
			{
				Fusion.APKZipFileEntry apkZipFileEntry = createFusionZipEntryFromEntry(entries[i]);
				// The first entry seen for a file creates its list and later ones append, so a
				// main and a patch file yield two keys.
				if (fusionExpansionFiles.get(entries[i].mFile) == null)
					fusionExpansionFiles.put(entries[i].mFile, new ArrayList<Fusion.APKZipFileEntry>());
				fusionExpansionFiles.get(entries[i].mFile).add(createFusionZipEntryFromEntry(entries[i]));
			}
			
			// Add to fusion
			Iterator it = fusionExpansionFiles.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry pairs = (Map.Entry)it.next();
				
				// This local File shadows the static ZipResourceFile field for the rest of the
				// loop.
				File expansionFile = (File)pairs.getKey();
				List<Fusion.APKZipFileEntry> rawEntries = (List<Fusion.APKZipFileEntry>)pairs.getValue();
				Log.d(TAG, "File: " + expansionFile);
				for (Fusion.APKZipFileEntry e : rawEntries)
					Log.d(TAG, "zipFile: " + e.fileName + ", offset = " + e.offset + ", length = "+ e.length);
				
				Fusion.APKZipFileEntry[] mappedEntries = new Fusion.APKZipFileEntry[rawEntries.size()];
				mappedEntries = rawEntries.toArray(mappedEntries);
				
				try
				{
					// Failure here is caught per file, so the remaining files are still
					// registered.
					Fusion.addOBBEntriesToFusion(expansionFile.toString(), mappedEntries);
				}
				catch (Exception e)
				{
					Log.d(TAG, "Failed to add entries, exception: " + e.getMessage());
				}
			}
		} catch (IOException e) {
			// An IOException from opening or listing the zip ends setup before any entry reaches
			// Fusion.
			Log.d(TAG, "Exception: " + e);
		}
		
	}
	
}
