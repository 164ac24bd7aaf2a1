/*
 * Pairs a result with an optional version string; the one-argument constructor leaves the version
 * null.
 */
package com.norsato.tern;

public class ResultVersion<E> {
  protected String m_Version;
  protected E m_Result;

	public ResultVersion(E elem){
		m_Result = elem;
	}
	
	public ResultVersion(E elem, String version){
		m_Result = elem;
		m_Version = version;
	}

	public E getResult(){
		return m_Result;
	}
	
	public String getVersion(){
		return m_Version;
	}
	
	/**
	 * For example, version 3 and result abc give [3]abc; a missing version prints as null.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder("[");
		sb.append(m_Version).append("]").append(m_Result);
		return sb.toString();
	}
}
