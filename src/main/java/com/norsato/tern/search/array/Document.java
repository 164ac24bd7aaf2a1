/*
 * Stores an indexed element together with its keyword string, a document version and a time, and
 * maps it to and from persisted fields through DocumentMapper. The persister drives the version:
 * getPersistenceVersion reports it, and the after-persistence and after-reflect callbacks
 * overwrite it. change updates a document from a fresh element and reports whether anything
 * differed. _DocumentComparator orders documents by key.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.KvPair;
import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.PersistentListener;
import com.norsato.tern.Persister;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.VersioningPersistent;
import com.norsato.tern.array.ext.StringPair;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.search.IndexKeywords;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

import java.util.List;

/**
 * 数据对象
 */
public class Document extends IndexElement implements VersioningPersistent, PersistentListener {
    /**
     * Keywords are kept as one string and parsed only when listKeywords is called.
     */
    protected String m_Keywords;

    protected String m_DocVersion;
    protected int m_DocTime;

    static class DocumentMapper extends AbstractMapper<Document> {

        public DocumentMapper() {
            // The field names declared here must match the names read in fromMapped and written in
            // toMapped.
            super(Metadata.valueOf(Document.class, new Metaitem[] { Metaitem.ID_STRING,

                    /* ks  */ Metaitem.valueOf(Metatype.STRING, "ks"),
                    /* c   */ Metaitem.valueOf(Metatype.STRING, "c"),
                    /* s   */ Metaitem.valueOf(Metatype.STRING, "s"),
                    /* a   */ Metaitem.valueOf(Metatype.ARRAY, "atts"),

                    // document 
                    /* ver */ Metaitem.valueOf(Metatype.STRING, "ver"),
                    /* t   */ Metaitem.valueOf(Metatype.INT32, "t"),

                    // element
                    /* v */Metaitem.valueOf(Metatype.STRING, "v") }));
        }

        @Override
        public Document fromMapped(Mapped mapped) {
            // The key, caption, summary and keyword fields are read with getString directly, while
            // ver and v go through Variant.getString.
            Document doc = new Document(mapped.get(Metaitem.ID_STRING.name).getString(), mapped.get("c").getString(),
                    mapped.get("s").getString(), getList(mapped.get("atts"), StringPair._Mapper), mapped.get("ks").getString());

            doc.m_DocVersion = Variant.getString(mapped.get("ver"));
            Variant var = mapped.get("t");
            // A missing or null time leaves m_DocTime at 0, the same value toMapped omits, so a
            // time of 0 round-trips.
            if (var != null && !var.isNull()) {
                doc.m_DocTime = var.getInt();
            }

            doc.version = Variant.getString(mapped.get("v"));

            return doc;
        }

        @Override
        public void toMapped(Document object, Mapped mapped) {
            mapped.put(Metaitem.ID_STRING.name, Variant.valueOf(object.key));
            mapped.put("ks", Variant.valueOf(object.m_Keywords));
            mapped.put("c", Variant.valueOf(object.caption));
            mapped.put("s", Variant.valueOf(object.summary));
            // Attributes are written only when there is at least one, and ver, t and v below only
            // when non-empty or non-zero.
            if (object.attributes != null && object.attributes.size() > 0) {
                mapped.put("atts", toVariant(mapped.createChildMapped(Metadata.ARRAY), object.attributes, StringPair._Mapper));
            }

            if (!Misc.isEmpty(object.m_DocVersion)) {
                mapped.put("ver", Variant.valueOf(object.m_DocVersion));
            }

            if (object.m_DocTime != 0) {
                mapped.put("t", Variant.valueOf(object.m_DocTime));
            }

            if (!Misc.isEmpty(object.version)) {
                mapped.put("v", Variant.valueOf(object.version));
            }
        }

    }

    public static final Mapper<Document> MAPPER = new DocumentMapper();

    public Document(String key, String caption, String summary, String keywords) {
        super(key, caption, summary);
        m_Keywords = keywords;
    }

    public Document(String key, String caption, String summary, List<KvPair<String, String>> attributs, String keywords) {
        super(key, caption, summary, attributs);
        m_Keywords = keywords;
    }

    public Document(IndexElement ie, String kws) {
        super(ie.key, ie.getCaption(), ie.getSummary(), ie.getAttributes());
        m_Keywords = kws;
    }

    /**
     * Unlike the constructor above, this one takes no attributes from the element and sets the
     * document version directly.
     */
    public Document(IndexElement element, String keywords, String version) {
        super(element.key, element.getCaption(), element.getSummary());
        m_Keywords = keywords;

        // doc created with a version
        m_DocVersion = version;
    }

    /**
     * Creates a document with only a key, so caption, summary and keywords stay null.
     */
    public Document(String key) {
        super(key, null, null);
    }

    public int getTime() {
        return m_DocTime;
    }

    public String getKeywords() {
        return m_Keywords;
    }

    public List<IndexKeyword> listKeywords() {
        return IndexKeywords.parse(m_Keywords);
    }

    public boolean change(IndexElement ie, String kws) {
        // When the element fields and keywords already match, nothing is written, so false means
        // the document was left unchanged.
        if (equals(ie, kws)) {
            return false;
        }

        // The key, document version and time are kept, and only the content fields and the element
        // version are replaced.
        m_Keywords = kws;
        caption = ie.getCaption();
        summary = ie.getSummary();
        attributes = ie.getAttributes();
        version = ie.getVersion();
        return true;
    }

    @Override
    public UniteId getPersistenceId() {
        // The id combines the key with the Document class, so two documents with the same key
        // share one id.
        return UniteId.valueOf(getKey(), Document.class);
    }

    /**
     * Because this is an overload with a Document parameter, it is used only where the argument's
     * static type is Document, and calls through equals(Object) do not reach it. Keywords match
     * when both are null or are equal strings.
     */
    public boolean equals(Document obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        if (super.equals(obj) && (m_Keywords == obj.m_Keywords || m_Keywords != null && m_Keywords.equals(obj.m_Keywords)))
            return true;

        return false;
    }

    public boolean equals(IndexElement obj, String kws) {
        // The element part is compared first, then the keywords through Misc.eq.
        if (!equals(obj))
            return false;

        return Misc.eq(m_Keywords, kws);
    }

    @Override
    public String toString() {
        // Empty caption, summary and versions and a zero time are left out, while keywords appear
        // whenever non-null, so key k1 with caption T and nothing else prints {key:k1,c:T}.
        StringBuilder sb = new StringBuilder();
        sb.append("{key:").append(key);
        if (!Misc.isEmpty(caption))
            sb.append(",c:").append(caption);
        if (!Misc.isEmpty(summary))
            sb.append(",s:").append(summary);
        if (m_Keywords != null)
            sb.append(",ks:").append(m_Keywords);
        if (!Misc.isEmpty(version)) {
            sb.append(",vv:").append(version);
        }
        if (!Misc.isEmpty(m_DocVersion)) {
            sb.append(",dv:").append(m_DocVersion);
        }
        if (m_DocTime != 0) {
            sb.append(",t:").append(m_DocTime);
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String getPersistenceVersion() {
        return m_DocVersion;
    }

    @Override
    public void onAfterPersistence(Persister<? extends Persistent> persist, String version) {
        // Each save, and each reflect below, replaces the document version with the one the
        // persister passes in.
        m_DocVersion = version;
    }

    @Override
    public void onAfterReflect(Persister<? extends Persistent> persist, UniteId persistId, String version) {
        m_DocVersion = version;
    }

    @Override
    public void onBeforePersistence(Persister<? extends Persistent> persist) {
    }

    /**
     * 按键比较文档，null排在最后。
     */
    public static final ComparatorExt<Document, String> _DocumentComparator = new ComparatorExt<Document, String>() {

        @Override
        public int compare(Document o1, Document o2) {
            // Null documents sort after all others, so sorting [null, b, a] by key gives [a, b,
            // null].
            if (o1 == o2)
                return 0;
            if (o1 == null)
                return 1;
            if (o2 == null)
                return -1;

            return Misc.compareTo(o1.getKey(), o2.getKey());
        }

        @Override
        public int compareTo(Document element, String key) {
            // A null element counts as greater than any key, matching the null-last order of
            // compare.
            if (element == null)
                return 1;

            return Misc.compareTo(element.getKey(), key);
        }

    };
}
