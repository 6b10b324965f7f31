/*
 * Accepts a directory entry only when it names a subdirectory of the folder being listed.
 */
package mx.talviren.tamps.integracion.gui;

import java.io.File;
import java.io.FilenameFilter;

class DirectoryFilter implements FilenameFilter { 
	public boolean accept(File current, String name) { 
		return new File(current, name).isDirectory(); 
	} 
}
