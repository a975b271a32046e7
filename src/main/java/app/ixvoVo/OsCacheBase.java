/*
 * Wraps an OSCache GeneralCacheAdministrator so every key is stored as prefix_key; get returns
 * null on a miss or a stale entry.
 */
package app.ixvoVo;

import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

public class OsCacheBase extends GeneralCacheAdministrator {

    private String keyPrefix;

    public OsCacheBase(String handleName){

        this.keyPrefix = handleName;

    }

    /**
     * 存储缓存数据
     * @param key
     * @param obj
     */
    public void put(String key,Object obj){
        putInCache(this.keyPrefix+"_"+key,obj);

    }


    /**
     * 获取缓存数据
     * @param key
     * @return
     */
    public Object get(String key){
        try {
            return getFromCache(this.keyPrefix+"_"+key);
        }catch (NeedsRefreshException e){

            // Releases the update lock that getFromCache took, so later reads of this key do not
            // block.
            cancelUpdate(this.keyPrefix+"_"+key);
        }

        return null;
    }

}
