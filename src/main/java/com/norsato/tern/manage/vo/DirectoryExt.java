/*
 * Directory record tied to a File whose absolute path is stored; refresh copies the volume's total
 * and usable byte counts into the inherited fields.
 */
package com.norsato.tern.manage.vo;

import com.norsato.tern.annotation.Inherited;
import com.norsato.tern.manage.Directory;

import java.io.File;

@Inherited
public class DirectoryExt extends Directory {

	File m_File;
	
	protected DirectoryExt() {}
	
	public DirectoryExt(String path) {
		m_File = new File(path);
		m_Path = m_File.getAbsolutePath();
	}
	
	public void refresh() {
		m_Total=m_File.getTotalSpace();
		m_Usable=m_File.getUsableSpace();
	}

}
