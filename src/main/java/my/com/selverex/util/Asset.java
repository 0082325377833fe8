/*
 * Gives the app writable copies of its bundled assets under the files directory. open and
 * openThemeFile check for a local file first. On a miss, they copy the asset of the same name out
 * of the APK and then open it, so later reads and edits use the local copy. updateXML rewrites
 * text values inside such a copied theme XML file, so the file must exist locally (for example,
 * after being opened once) before it can be edited.
 */
package my.com.selverex.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import my.com.selverex.R;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Asset {
    private Context context;
    /**
     * Built once from the files directory and the app_assets_path string, joined with no separator
     * added, so the resource string decides whether a slash sits between them.
     */
    private String assetPath;

    public Asset(Context context){
        this.context = context;
        assetPath = this.context.getFilesDir() + this.context.getResources().getString(R.string.app_assets_path);
    }

    /**
     * Plain string concatenation, so path must begin with any separator it needs.
     */
    public String getPath(String path) {
        return assetPath + path;
    }

    public String getAssetPath() {
        return assetPath;
    }

    /**
     * Returns null when the local file is missing and the copy does not produce it, because
     * getFileStream then fails to open the file.
     */
    public InputStream open(String fileName){
        File file = new File(assetPath, fileName);
        if(file.exists()) return getFileStream(file);

        copyFile(fileName, assetPath);
        return getFileStream(file);
    }

    /**
     * Goes through exactly the same check, copy and open steps as open.
     */
    public InputStream openThemeFile(String fileName){
        File file = new File(assetPath, fileName);
        if(file.exists()) return getFileStream(file);

        copyFile(fileName, assetPath);
        return getFileStream(file);
    }

    /**
     * Any open failure is swallowed and returned as null, so callers have to null-check the
     * stream.
     */
    private InputStream getFileStream(File file) {
        try{
            return new FileInputStream(file);
        }catch(Exception e){
        }
        return null;
    }

    /**
     * Streams the named APK asset to its destination in 1024-byte chunks. A missing asset or a
     * missing destination folder only logs an error and leaves no file behind.
     */
    private void copyFile(String filename, String copyFolder) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            // The path is joined by concatenation, so it names the same file that open checks with
            // File(assetPath, fileName) only if copyFolder ends with a separator.
            String newFileName = copyFolder + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        }
        catch(Exception e){
            Log.e("tag", e.getMessage());
        }

    }

    /**
     * Parses the file, changes matching text values in memory, then serialises the whole document
     * back over the same file. It expects a root whose children are view elements, each holding
     * simple text elements. Any parse, lookup or write error is printed and ends the method.
     */
    public void updateXML(String fileName, Integer mode, String selectNode, String selectNodeValue, String updateNode, String newValue) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            File file = new File(assetPath, fileName); //theme xml
            Document document = documentBuilder.parse(file);

            Node root = document.getFirstChild();

            // With only a default label, every non-null mode takes this branch, so mode does not
            // change what happens.
            switch(mode){
                default:
                    NodeList viewList = root.getChildNodes();
                    for(int i=0;i<viewList.getLength();i++) {
                        Node view = viewList.item(i);
                        NodeList nodeList = view.getChildNodes();
                        // once the selecting node matches, later update nodes in the same view are changed
                        Boolean selected = false;
                        for (int j = 0; j < nodeList.getLength(); j++) {
                            Node node = nodeList.item(j);
                            String nodeValue = "";
                            if (selectNode.equals(node.getNodeName())) {
                                // An empty element has no first child, so this throws and the
                                // outer catch ends the update before anything is written.
                                nodeValue = node.getFirstChild().getNodeValue();

                                if (nodeValue.equalsIgnoreCase(selectNodeValue)){
                                    selected = true;
                                }
                            }

                            // Only update nodes that come after the matching select node in the
                            // same view are changed. For example, with children name=Btn and
                            // color=red, selecting name btn and setting color to blue changes
                            // color to blue. If color came before name, it would keep its value.
                            if (selected && updateNode.equals(node.getNodeName())) {
                                node.getFirstChild().setNodeValue(newValue);
                            }
                        }
                    }

                    //saving process
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();

                    DOMSource domSource = new DOMSource(document);
                    file = new File(assetPath, fileName);
                    // Truncates the theme file and rewrites it with the full modified document.
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    StreamResult streamResult = new StreamResult(fileOutputStream);
                    transformer.transform(domSource, streamResult);
                    fileOutputStream.close();
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
