// Stand-in for the maker's core library (package fm): a bag of dynamic properties.
package fm;

import java.util.HashMap;

public class Dynamic {
    private HashMap<String, Object> _dynamicProperties = new HashMap<String, Object>();

    public HashMap<String, Object> getDynamicProperties() {
        return _dynamicProperties;
    }

    public void setDynamicProperties(HashMap<String, Object> value) {
        _dynamicProperties = value;
    }

    public Object getDynamicValue(String key) {
        synchronized (_dynamicProperties) {
            return _dynamicProperties.get(key);
        }
    }

    public void setDynamicValue(String key, Object value) {
        synchronized (_dynamicProperties) {
            _dynamicProperties.put(key, value);
        }
    }

    public boolean unsetDynamicValue(String key) {
        synchronized (_dynamicProperties) {
            return _dynamicProperties.remove(key) != null;
        }
    }
}
