/*
 * Mutable holder with public fields for a name, version, open flag, timeout and url; toString
 * prints every field and quotes the three strings.
 */
package zalronia.venom.entity;

public class WelcomeData {

    public String name;

    public String version;

    public boolean isOpen;

    public int timeout;

    public String url;

    public WelcomeData() {
    }

    @Override
    public String toString() {
        return "WelcomeData{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", isOpen=" + isOpen +
                ", timeout=" + timeout +
                ", url='" + url + '\'' +
                '}';
    }
}
