/*
 * Serializable beans for a login result: a status code and message around a DataBean of the
 * signed-in user's profile, plus a separate AutoLoginConfigBean for saved login settings. Every
 * field is reached only through a plain getter and setter that neither check nor convert anything,
 * so ints default to 0 and strings and the DataBean to null until set. DataBean is a non-static
 * inner class and is tied to an enclosing LoginUserInfo, while AutoLoginConfigBean is static and
 * stands alone.
 */
package app.bean;

import java.io.Serializable;

public class LoginUserInfo implements Serializable {

    /**
     * Stays 0 until setCode is called, so an unset code cannot be told apart from an explicit 0.
     */
    private int code;
    /**
     * Null until setData runs, so callers of getData must handle a missing profile.
     */
    private DataBean data;
    private String message;

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Being a non-static inner class, a DataBean can only be created through an existing
     * LoginUserInfo (outer.new DataBean()) and keeps a hidden reference to it, so Java
     * serialization of a DataBean also writes out its enclosing LoginUserInfo, which is why both
     * must be Serializable.
     */
    public class DataBean implements Serializable {

        private String loginId;
        private int loginType;
        private String city;              //城市
        private int departmentId;          // 部门id
        /**
         * cyctype, type, wfundotype, loginType and status are bare ints with no named constants in
         * this class, so their meaning is set wholly by whoever fills them.
         */
        private int cyctype;
        private int type;
        /**
         * Held as an int, unlike isLimitMsg below, which is a String, so the two limit flags
         * cannot be tested the same way.
         */
        private int isLimitCode;         // 是否限制工作码
        /**
         * The count is stored exactly as given; nothing here keeps it non-negative or in step with
         * any message list.
         */
        private int numOfUnreadMsg;
        private String subCompanyName; // 分公司名称
        /**
         * A flag kept as a String rather than a boolean, like nightharass, so callers compare text
         * values and must allow for null when it was never set.
         */
        private String showAskLeavingFlag;
        private int id;
        private int wfundotype;
        private String certificatenum; //工作码
        private String ruleUrl;
        private String nightharass;
        private String email;
        private String departmentName;
        /**
         * Stored and returned as-is next to loginId; this class neither checks nor expires it.
         */
        private String pctoken;
        private String mobile;         // 手机号码
        private String imgUrl;         // 头像url
        /**
         * String-typed flag, unlike the int isLimitCode; null when never set.
         */
        private String isLimitMsg;
        private int companyId;
        private String name;
        private String information;    // 个人签名
        private int showLevel;
        private String job;
        private int status;

        public void setLoginId(String loginId) {
            this.loginId = loginId;
        }

        public void setLoginType(int loginType) {
            this.loginType = loginType;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setDepartmentId(int departmentId) {
            this.departmentId = departmentId;
        }

        public void setCyctype(int cyctype) {
            this.cyctype = cyctype;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setIsLimitCode(int isLimitCode) {
            this.isLimitCode = isLimitCode;
        }

        public void setNumOfUnreadMsg(int numOfUnreadMsg) {
            this.numOfUnreadMsg = numOfUnreadMsg;
        }

        public void setSubCompanyName(String subCompanyName) {
            this.subCompanyName = subCompanyName;
        }

        public void setShowAskLeavingFlag(String showAskLeavingFlag) {
            this.showAskLeavingFlag = showAskLeavingFlag;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setWfundotype(int wfundotype) {
            this.wfundotype = wfundotype;
        }

        public void setCertificatenum(String certificatenum) {
            this.certificatenum = certificatenum;
        }

        public void setRuleUrl(String ruleUrl) {
            this.ruleUrl = ruleUrl;
        }

        public void setNightharass(String nightharass) {
            this.nightharass = nightharass;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setDepartmentName(String departmentName) {
            this.departmentName = departmentName;
        }

        public void setPctoken(String pctoken) {
            this.pctoken = pctoken;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public void setIsLimitMsg(String isLimitMsg) {
            this.isLimitMsg = isLimitMsg;
        }

        public void setCompanyId(int companyId) {
            this.companyId = companyId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setInformation(String information) {
            this.information = information;
        }

        public void setShowLevel(int showLevel) {
            this.showLevel = showLevel;
        }

        public void setJob(String job) {
            this.job = job;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getLoginId() {
            return loginId;
        }

        public int getLoginType() {
            return loginType;
        }

        public String getCity() {
            return city;
        }

        public int getDepartmentId() {
            return departmentId;
        }

        public int getCyctype() {
            return cyctype;
        }

        public int getType() {
            return type;
        }

        public int getIsLimitCode() {
            return isLimitCode;
        }

        public int getNumOfUnreadMsg() {
            return numOfUnreadMsg;
        }

        public String getSubCompanyName() {
            return subCompanyName;
        }

        public String getShowAskLeavingFlag() {
            return showAskLeavingFlag;
        }

        public int getId() {
            return id;
        }

        public int getWfundotype() {
            return wfundotype;
        }

        public String getCertificatenum() {
            return certificatenum;
        }

        public String getRuleUrl() {
            return ruleUrl;
        }

        public String getNightharass() {
            return nightharass;
        }

        public String getEmail() {
            return email;
        }

        public String getDepartmentName() {
            return departmentName;
        }

        public String getPctoken() {
            return pctoken;
        }

        public String getMobile() {
            return mobile;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getIsLimitMsg() {
            return isLimitMsg;
        }

        public int getCompanyId() {
            return companyId;
        }

        public String getName() {
            return name;
        }

        public String getInformation() {
            return information;
        }

        public int getShowLevel() {
            return showLevel;
        }

        public String getJob() {
            return job;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Static nested class, so it needs no LoginUserInfo instance and serializes on its own; it
     * carries the saved username and password together with two booleans that default to false.
     */
    public static class AutoLoginConfigBean implements Serializable {
        /**
         * savePassword and autoLogin are independent fields; nothing here makes autoLogin imply
         * savePassword or clears password when savePassword is false.
         */
        private boolean savePassword;
        private boolean autoLogin;
        private String password;
        private String username;

        public boolean isSavePassword() {
            return savePassword;
        }

        public void setSavePassword(boolean savePassword) {
            this.savePassword = savePassword;
        }

        public boolean isAutoLogin() {
            return autoLogin;
        }

        public void setAutoLogin(boolean autoLogin) {
            this.autoLogin = autoLogin;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }
}
