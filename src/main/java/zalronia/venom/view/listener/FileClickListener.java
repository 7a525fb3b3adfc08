/*
 * Callback interface that hands a clicked file's path string to its implementer.
 */
package zalronia.venom.view.listener;

/**
 * 文件点击接口
 *
 */
public interface FileClickListener {
    void fileClick(String filePath);
}
