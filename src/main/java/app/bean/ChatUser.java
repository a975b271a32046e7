package app.bean;

import java.io.Serializable;

/**
 * One user of the getLotUserDetail reply. Field names are the JSON keys. SoufunName carries no IM
 * prefix; callers add ChatInit.getQianZhui().
 */
public class ChatUser implements Serializable {
    public String SoufunId;
    public String SoufunName;
    public String TrueName;
    public String LogoUrl;
    public String CityName;
    public String OrgName;
    public String Phone;
    public String Officeemail;

    @Override
    public String toString() {
        return "ChatUser{" +
                "SoufunId='" + SoufunId + '\'' +
                ", SoufunName='" + SoufunName + '\'' +
                ", TrueName='" + TrueName + '\'' +
                ", LogoUrl='" + LogoUrl + '\'' +
                ", CityName='" + CityName + '\'' +
                ", OrgName='" + OrgName + '\'' +
                ", Phone='" + Phone + '\'' +
                ", Officeemail='" + Officeemail + '\'' +
                '}';
    }
}
