/*
 * Plain serializable record holding an app id, a user id and a currency name; only the row id and
 * the earned total can change after construction.
 */
package sdk.adenda.data.local;

import java.io.Serializable;

/** Entity mapped to table USER_REWARDS: the total of one currency earned by one app's user. */
public class UserReward implements Serializable {

    /**
     * Java serialization checks this value on reading; a different value makes earlier serialized
     * instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String appid;
    private String userid;
    private String virtualCurrencyName;
    private Long totalAmountEarned;

    public UserReward() { }

    public UserReward(Long id, String appid, String userid, String virtualCurrencyName,
            Long totalAmountEarned) {
        this.id = id;
        this.appid = appid;
        this.userid = userid;
        this.virtualCurrencyName = virtualCurrencyName;
        this.totalAmountEarned = totalAmountEarned;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppid() {
        return appid;
    }

    public String getUserid() {
        return userid;
    }

    public String getVirtualCurrencyName() {
        return virtualCurrencyName;
    }

    public Long getTotalAmountEarned() {
        return totalAmountEarned;
    }

    /**
     * Replaces the total rather than adding to it, so a caller that adds an amount must read, sum
     * and set.
     */
    public void setTotalAmountEarned(Long totalAmountEarned) {
        this.totalAmountEarned = totalAmountEarned;
    }
}
