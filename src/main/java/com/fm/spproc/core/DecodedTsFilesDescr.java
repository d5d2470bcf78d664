/*
 * Holds a folder path and a list of TS file names; the folder starts null and the list starts
 * empty.
 */
package com.fm.spproc.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class DecodedTsFilesDescr {
	private static final String TAG =  DecodedTsFilesDescr.class.getName();

	private Path folderNameForTsFiles = null;
	/**
	 * The setter swaps in the caller's list reference, so later changes the caller makes to that
	 * list show here too.
	 */
	private List<String> sortedTsFiles = new ArrayList<>();

	public Path getFolderNameForTsFiles() {
		return folderNameForTsFiles;
	}
	public void setFolderNameForTsFiles(Path folderNameForTsFiles) {
		this.folderNameForTsFiles = folderNameForTsFiles;
	}
	public List<String> getSortedTsFiles() {
		return sortedTsFiles;
	}
	public void setSortedTsFiles(List<String> sortedTsFiles) {
		this.sortedTsFiles = sortedTsFiles;
	}
	
	
}
