/*
 * Holds one offered update as three plain strings: the version label, the name of the file to
 * fetch and an md5 value to compare a download against; nothing here checks their format.
 */
package ai.ixtetix.hyk.entity;

/**
 * A newer version offered by the upgrade query.
 */
public class VersionInfo {
    private String version;
    private String exeName;
    private String md5;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getExeName() {
        return exeName;
    }

    public void setExeName(String exeName) {
        this.exeName = exeName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
