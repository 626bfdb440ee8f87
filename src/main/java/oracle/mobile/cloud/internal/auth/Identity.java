package oracle.mobile.cloud.internal.auth;

/**
 * Who the requests are made for, and where: tenant, user, password, application id and the
 * service's base URL.
 */
public class Identity {
    /**
     * All fields are set once, so a change of user or service needs a new Identity.
     */
    private final String tenantName;
    private final String userName;
    private final String password;
    private final String appId;
    private final String baseURL;

    /**
     * No argument is checked; any of them may be null.
     */
    public Identity(String tenantName, String userName, String password, String appId, String baseURL) {
        this.tenantName = tenantName;
        this.userName = userName;
        this.password = password;
        this.appId = appId;
        this.baseURL = baseURL;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getAppId() {
        return appId;
    }

    public String getBaseURL() {
        return baseURL;
    }
}
