/*
 * Holds one dictionary word as a char array plus a length, and orders and compares entries by that
 * word alone; rate, id and element count are fixed defaults that subclasses can override. The
 * array may be longer than length and shared with other entries, so reads stop at length.
 */
package com.norsato.tern.search.quick;

import com.norsato.tern.search.IndexKeyword;

/**
 * 字典条目，只比较key，不比较rate
 */
public class QuickDictEntry implements IndexKeyword {
    /** 词的长度 */
    protected final int length;
    /** 词所对应的char数组 */
    protected volatile char[] word;
    
    /**
     * With 0 here, any nonzero rate filter in matchByWildcard leaves these entries out.
     */
    public int getRate() {
		return 0;
	}

	public String getKeyword() {
		return getWord();
	}
	
	/**
	 * 0 makes clearEmpty remove such entries.
	 */
	public int getElementCount(){
		return 0;
	}

	public String getId(){
		return null;
	}

	public QuickDictEntry(QuickDictEntry src){
        // Shares the source's array instead of copying it.
        this.word = src.word;
        this.length = src.length;
    }

    public QuickDictEntry(char[] chars, int length) {
        this.word = chars;
        this.length = length;
    }

    public QuickDictEntry(String word) {
        this(word.toCharArray(), word.length());
    }

    public final char getFisrtChar() {
        return word[0];
    }

    public String getWord() {
        return String.valueOf(word, 0, length);
    }

    public final int length() {
        return this.length;
    }

    public final char[] getCharArray() {
        return word;
    }

    public boolean startsWith(char[] prefix) {
        int len = prefix.length;
        if (len > length) return false;
        for (int i = 0; i < len; i++) {
            char ch = prefix[i];
            if (ch != word[i]) return false;
        }
        return true;
    }

    public boolean startsWith(String prefix) {
        int len = prefix.length();
        if (len > length) return false;
        // Compares from the last prefix char backward; a prefix longer than the word fails at
        // once.
        for (int i = len - 1; i >= 0; i--) {
            char ch = prefix.charAt(i);
            if (ch != word[i]) return false;
        }
        return true;
    }

    public int compare(char[] str, int len) {
        // Returns the difference of the first differing chars, else the length difference: "abd"
        // against "abc" gives 1, "ab" against "abc" gives -1.
        if (len < length) {
            for (int i = 0; i < len; i++) {
                char ch = str[i];
                if(ch != word[i]) return word[i] - ch;
            }
        } else {
            for (int i = 0; i < length; i++) {
                char ch = str[i];
                if(ch != word[i]) return word[i] - ch;
            }
        }
        return length - len;
    }

    public int compare(String str) {
        int len = str.length();
        if (len < length) {
            for (int i = 0; i < len; i++) {
                char ch = str.charAt(i);
                if (ch != word[i]) return word[i] - ch;
            }
        } else {
            for (int i = 0; i < length; i++) {
                char ch = str.charAt(i);
                if (ch != word[i]) return word[i] - ch;
            }
        }
        return length - len;
    }

    public boolean equals(QuickDictEntry another) {
        // An overload of equals by word content only; rate is not compared.
        if(another == this) return true;
        if(another.length != length) return false;
        for (int i = 0; i < length; i++)
            if(word[i] != another.word[i]) return false;
        return true;
    }

    public boolean equals(String str) {
        if(str.length() != length) return false;
        for (int i = 0; i < length; i++)
            if(word[i] != str.charAt(i)) return false;
        return true;
    }

    public String toString() {
        return getWord();
    }

	@SuppressWarnings("unchecked")
	public <E extends QuickDictEntry> E copy() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares the word array, and it throws
		// CloneNotSupportedException unless the runtime class implements Cloneable.
		return (E) clone();
	}
}
