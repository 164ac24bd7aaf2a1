/*
 * Signs content with MD5 using per-account secrets read from lines of the form name:secret, taken
 * from a string or a file. Account names are lower-cased both when stored and when looked up, so
 * matching ignores case. Loading builds a fresh map and assigns it to m_Accounts only at the end.
 */
package com.norsato.tern.remote.ext;

import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.ArrayMap.KeyAndValue;
import com.norsato.tern.util.Misc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class SimpleSigner implements Signer {
	protected ArrayMap<String, KeyAndValue<String>> m_Accounts;

	public SimpleSigner(String text) throws IOException {
		loadAccounts(new StringReader(text));
	}

	public SimpleSigner() {		
	}
	
	public String sign(String account, String content, String algorithm) {
		// An empty account yields null before the algorithm is even checked.
		if (Misc.isEmpty(account)) return null;

		// Only the exact spellings "MD5" and "md5" are accepted, so "Md5" is rejected.
		if (!"MD5".equals(algorithm) && !"md5".equals(algorithm)) {
			throw new IllegalArgumentException("不支持的签名算法：" + algorithm);
		}

		ArrayMap<String, KeyAndValue<String>> accounts = m_Accounts;
		if (accounts!=null) {
			KeyAndValue<String> kv = accounts.get(account.toLowerCase());
			if (kv!=null) {	
				// The secret is prepended: secret "abc" with content "xyz" hashes "abcxyz". Empty
				// content hashes the secret alone.
				content = Misc.isEmpty(content)? kv.value : kv.value + content;
				String sign = Misc.md5Hash(content);
				return sign;
			}
		}

		// An unknown account, or no accounts loaded, gives null.
		return null;
	}

	public void setFile(String fileName) throws IOException {
		String absolute = Misc.getAbsolutePath(fileName, null);
		loadAccounts(new FileReader(absolute));
	}

	synchronized void loadAccounts(Reader reader) throws IOException {
		ArrayMap<String, KeyAndValue<String>> accounts = ArrayMap.stringMap(String.class, 0);

		BufferedReader br = new BufferedReader(reader);
		String ln = br.readLine();
		while (ln!=null) {
			if (ln.length()!=0) {
				int idx = ln.indexOf(':');
				// Lines with no colon, or with a colon first, are skipped. The split is at the
				// first colon, so a secret may itself contain colons and may be empty.
				if (idx>0) {
					String username = ln.substring(0, idx).trim().toLowerCase();
					String password = ln.substring(idx + 1).trim();
					if (username.length()>0) {
						accounts.put(username, new KeyAndValue<String>(username, password));
					}
				}
			}
			ln = br.readLine();
		}
		br.close();

		m_Accounts = accounts;
	}
}
