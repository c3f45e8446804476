/*
 * Backs the global configuration edit form and keeps the shared "eafc" distributed cache in step
 * with it. Changing eafc_configvalue removes the cached entry for the current eafc_configkey, so
 * the next read must take the new value. The cache search button reads the entry stored under the
 * same prefix-plus-key format and shows it to the user in a notification.
 */
package kd.eafc.base.formplugin;

import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GlobleConfigFormPlugin extends AbstractFormPlugin {

	private static final String KEY_TEXTFIELD1 = "eafc_save";
	private static final String CONGIF_CACHE = "CONGIF:CACHE:";
	private static final Log LOG = LogFactory.getLog(GlobleConfigFormPlugin.class);
	private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("eafc");

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The toolbar is optional on the form, so the listener is attached only when that control
		// exists.
		Toolbar toolbarAp = getControl("eafc_toolbarap");
		if (toolbarAp != null) {
			toolbarAp.addItemClickListener(this);
		}
		// The search item is registered separately so its clicks also reach itemClick.
		addItemClickListeners("eafc_cache_search");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		if ("eafc_configvalue".equals(fieldKey)) {
			Object eafcConfigkey = getModel().getValue("eafc_configkey");

			LOG.info("删除缓存key:{}配置", eafcConfigkey);
			// Without a configuration key there is no cache entry to target, so nothing is
			// removed.
			if (eafcConfigkey != null) {
				CACHE.remove(CONGIF_CACHE + eafcConfigkey.toString());
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (StringUtils.isEmpty(itemKey)) {
			return;
		}

		if ("eafc_cache_search".equals(itemKey)) {

			String configKey = (String) getModel().getValue("eafc_configkey");
			if (StringUtils.isNotBlank(configKey)) {
				// When no entry is cached the lookup gives null, and the concatenation below shows
				// the text "null".
				String value = (String) CACHE.get(CONGIF_CACHE + configKey);

				getView().showSuccessNotification("缓存值为：" + value);
			}
		}
	}
}
