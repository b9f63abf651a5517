package configs;

/** The department form: who asks it (name) and its intro (title). */
public class DepartmentConfig {

    private String name;
    private String title;

    public DepartmentConfig() {
    }

    public DepartmentConfig(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
