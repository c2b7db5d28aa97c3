package mercury.contents.common.body;

/**
 * One attachment of a recipient: where the file is and the name it is sent under.
 */
public class AttachBean {

    private String file_path;

    private String file_name;

    public AttachBean(String file_path, String file_name) {
        this.file_path = file_path;
        this.file_name = file_name;
    }

    public String getFile_path() {
        return file_path;
    }

    public String getFile_name() {
        return file_name;
    }
}
