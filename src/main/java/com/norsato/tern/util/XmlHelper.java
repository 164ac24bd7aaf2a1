/*
 * Parses XML into a DOM Document and reads elements, attributes and text from it by name or by
 * slash-separated path. Every builder comes from one shared factory whose static setup turns off
 * external entities, external DTD loading and XInclude. An instance wraps one Document, which the
 * static valueOf factories fill and load replaces. The static getters work on any Node and return
 * empty strings for missing nodes. decodeHex turns a hex string into a byte stream.
 */
package com.norsato.tern.util;

import com.norsato.tern.io.CachedInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlHelper {
    static final Logger _Logger = LoggerFactory.getLogger(XmlHelper.class);

    /**
     * Shared by every parse and configured once in the static block before any builder is made
     * from it.
     */
    private static DocumentBuilderFactory _BuilderFactory = DocumentBuilderFactory
            .newInstance();

    static {
        // 禁止解析外部实体，防止XXE
        try {
            // setFeature throws at the first unsupported feature, so the later calls in this try
            // are skipped and the failure is only logged; setXIncludeAware below still runs.
            _BuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _BuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            _BuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            _Logger.warn(e.getMessage(), e);
        }
        _BuilderFactory.setXIncludeAware(false);
    }

    private static DocumentBuilder getDocumentBuilder()
            throws ParserConfigurationException {
        // A new builder on each call, so no builder instance is shared between parses.
        return _BuilderFactory.newDocumentBuilder();
    }

    public static XmlHelper valueOf(String xml) throws IOException {
        InputSource is = new InputSource(new StringReader(xml));
        Document doc;
        try {
            doc = getDocumentBuilder().parse(is);
        } catch (SAXException e) {
            // Both kinds of parse failure become an IOException that keeps the cause; its message
            // is the input passed through Misc.limit with 100.
            throw new IOException(Misc.limit(xml, 100), e);
        } catch (ParserConfigurationException e) {
            throw new IOException(Misc.limit(xml, 100), e);
        }
        XmlHelper xh = new XmlHelper();
        xh.m_XmlDoc = doc;
        return xh;
    }

    private static String readString(InputStream in, int limit) {
        try {
            // Used only to build an error message, so an unreadable stream yields the marker text
            // instead of throwing a second exception.
            Bytes bytes = CachedInputStream.toBytes(in, 100);
            return bytes.getSize() <= 0 ? "" : new String(bytes.getBytes(), bytes.getOffset(),
                    bytes.getSize(), "UTF-8");
        } catch (IOException e) {
            return "~exception";
        }
    }

    /**
     * 由输入流创建xml帮助类。
     *
     * @return 返回一个{@code XmlHelper}对象。
     */
    public static XmlHelper valueOf(InputStream in) throws IOException {

        Document doc;
        try {
            doc = getDocumentBuilder().parse(in);
        } catch (SAXException e) {
            // The catch runs before the finally, so the stream is still open when its remaining
            // bytes are read for the message.
            throw new IOException(readString(in, 100), e);
        } catch (ParserConfigurationException e) {
            throw new IOException(readString(in, 100), e);
        } finally {
            // Closed on success and on failure alike, so the caller must not reuse the stream.
            in.close();
        }
        XmlHelper xh = new XmlHelper();
        xh.m_XmlDoc = doc;
        return xh;
    }

    /**
     * Null until valueOf or a successful load sets it.
     */
    Document m_XmlDoc;

    /**
     * 获取xml文档对象。
     *
     * @return 返回{@code org.w3c.dom.Document}对象。
     */
    public Document getDocument() {
        return m_XmlDoc;
    }

    /**
     * 创建xml文档对象。
     *
     * @param xml xml字符串。
     * @return 返回一个{@code org.w3c.dom.Document}对象。
     */
    public Document load(String xml) {
        try {
            // Cleared first, so a failed parse leaves null rather than the previous document.
            m_XmlDoc = null;
            ByteArrayInputStream stream = new ByteArrayInputStream(
                    xml.getBytes("UTF-8"));
            m_XmlDoc = getDocumentBuilder().parse(stream);
        } catch (Exception e) {
            // Any failure, parse errors included, is logged with the full input as the message and
            // reported as null.
            _Logger.error(xml, e);
            return null;
        }
        return m_XmlDoc;
    }

    /**
     * 创建xml文档对象。
     *
     * @param in 输入流。
     * @return 返回一个{@code org.w3c.dom.Document}对象。
     */
    public Document load(InputStream in) {
        try {
            // Unlike load(String), a failure here leaves the previous document in place, and the
            // stream is not closed.
            m_XmlDoc = getDocumentBuilder().parse(in);
        } catch (Exception e) {
            _Logger.error(e.getMessage(), e);
            return null;
        }
        return m_XmlDoc;
    }

    /**
     * 获取子节点。
     *
     * @param path 相对根的路径.
     * @return 返回{@code org.w3c.dom.Node}对象。
     */
    public Node selectChildElement(String path) {
        // The walk starts at the Document node, so the first segment must name the root element:
        // "config/db" on <config><db/></config> gives db.
        return selectChildElement(m_XmlDoc, path);
    }


    /**
     * 获取子节点。
     *
     * @param node       父节点
     * @param subTagName 子节点名称
     * @return 返回当前子节点下的子节点{@code org.w3c.dom.Node}对象。
     */
    public static Node getChildElement(Node node, String subTagName) {
        if (node == null) {
            return null;
        }
        NodeList children = node.getChildNodes();
        // Only direct children are checked, and the first exact name match wins; a null or
        // unmatched name gives null.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child == null || child.getNodeName() == null) {
                continue;
            }
            if (child.getNodeName().equals(subTagName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * 访问子节点的value属性。
     *
     * @param node       父节点
     * @param subTagName 子节点名称
     * @return 返回value属性的文本内容。
     */
    public static String getAttributValue(Node node, String subTagName) {
        node = getChildElement(node, subTagName);
        if (node == null) {
            return "";
        }
        // The attribute's text comes from its first child; a missing child or a missing value
        // attribute both give an empty string.
        node = node.getAttributes().getNamedItem("value");
        if (node == null) {
            return "";
        }
        return getElementText(node);
    }

    public static String getAttributText(Node node, String name) {
        // Null when the node has no attribute map, but an empty string when the map lacks the
        // named attribute.
        NamedNodeMap atts = node.getAttributes();
        if (atts == null) {
            return null;
        }
        return getElementText(atts.getNamedItem(name));
    }

    /**
     * 获取子节点。
     *
     * @param node 起始节点.
     * @param path 相对node的路径，以/分隔，..表示父节点.
     * @return 返回{@code org.w3c.dom.Node}对象。
     */
    public static Node selectChildElement(Node node, String path) {
        // Each segment moves one level, and ".." moves to the parent: from <b> in <a><b/><c/></a>,
        // "../c" goes to a, then to c. An empty segment, as from a leading slash, matches no
        // child, so the walk ends with null.
        String[] ss = path.split("\\/");
        for (int i = 0; node != null && i < ss.length; ++i) {
            if ("..".equals(ss[i])) {
                //去父节点
                node = node.getParentNode();
            } else {
                node = getChildElement(node, ss[i]);
            }
        }
        return node;
    }

    /**
     * 获取节点文本内容。
     *
     * @param node       父节点
     * @param subTagName 子节点名称
     * @return 返回这个节点结点文本内容。
     */
    public static String getChildElementText(Node node, String subTagName) {
        node = getChildElement(node, subTagName);
        if (node == null) {
            return "";
        }
        // Only the first child counts: text split by a comment gives just its first part, and an
        // element that starts with a child element gives an empty string.
        node = node.getFirstChild();
        if (node == null) {
            return "";
        }
        String ret = node.getNodeValue();
        if (ret == null) {
            return "";
        }
        return ret;
    }

    /**
     * 获取节点文本内容。
     *
     * @param node 节点
     * @return 返回这个节点结点文本内容。
     */
    public static String getElementText(Node node) {
        if (node == null) {
            return "";
        }
        Node fc = node.getFirstChild();
        // A node with children, such as an element or attribute, gives its first child's value; a
        // childless node, such as text, gives its own value.
        String val = (fc == null ? node.getNodeValue() : fc.getNodeValue());
        return (val == null ? "" : val);
    }

    /**
     * 将任意字符转换为XML就绪格式。
     *
     * @param text   转换的原文本
     * @param buffer 转换后存储的buffer
     */
    public static void escape(String text, StringBuilder buffer) {
        Misc.encodeXml(text, buffer);
    }

    /**
     * 获取一个编码字符解码后的二进制输入流。
     *
     * @param hexString 十六进制编码串
     * @return 解码后的输入流
     * @throws ParseException 编码串长度为奇数或含非十六进制字符
     */
    public static ByteArrayInputStream decodeHex(String hexString)
            throws ParseException {
        // Sized before the odd-length check; each pair of characters fills one byte.
        byte[] buf = new byte[hexString.length() / 2];
        if (hexString.length() == 0)
            return new ByteArrayInputStream(buf);
        // An odd length fails with the length as the error offset.
        if (1 == (1 & hexString.length()))
            throw new ParseException("无效的编码串", hexString.length());
        for (int i = 0, j = 0; i < hexString.length(); ++j) {
            // The high nibble comes first. Digits, a–f and A–F map to 0–15, so "a5" gives 10<<4 =
            // 0xA0, then ORs in 5 to make 0xA5. Any other character fails with its index.
            if (hexString.charAt(i) > 47 && hexString.charAt(i) < 58) {
                buf[j] = (byte) (0xf0 & ((hexString.charAt(i) - 48) << 4));
            } else if (hexString.charAt(i) > 96 && hexString.charAt(i) < 103) {
                buf[j] = (byte) (0xf0 & ((hexString.charAt(i) - 87) << 4));
            } else if (hexString.charAt(i) > 64 && hexString.charAt(i) < 71) {
                buf[j] = (byte) (0xf0 & ((hexString.charAt(i) - 55) << 4));
            } else {
                throw new ParseException("无效字符", i);
            }
            ++i;
            if (hexString.charAt(i) > 47 && hexString.charAt(i) < 58) {
                buf[j] |= 0xf & (hexString.charAt(i) - 48);
            } else if (hexString.charAt(i) > 96 && hexString.charAt(i) < 103) {
                buf[j] |= 0xf & (hexString.charAt(i) - 87);
            } else if (hexString.charAt(i) > 64 && hexString.charAt(i) < 71) {
                buf[j] |= 0xf & (hexString.charAt(i) - 55);
            } else {
                throw new ParseException("无效字符", i);
            }
            ++i;
        }
        return new ByteArrayInputStream(buf);
    }

    public static void main(String[] args) {
        try {
            // Decodes a fixed sample and closes the stream; any failure is only printed.
            ByteArrayInputStream inp = decodeHex("3234F1F5");
            inp.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
