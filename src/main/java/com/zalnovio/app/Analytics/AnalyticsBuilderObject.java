package com.zalnovio.app.Analytics;

/**
 * Model object holding the data of a single analytics record
 * 
 */
public class AnalyticsBuilderObject
{
	/**
	 * These boxed Integer codes stay null until their builder setters are called, unlike the
	 * primitive fields that follow.
	 */
	private Integer codeLocation;
	private Integer codeType;
	private Integer prizeInteractionLocation;
	private Integer prizeInteractionType;

	private Integer appointmentInteractionType;

	private String cardToken;
	/**
	 * paymentSum, providerError and first are primitives with no initializer, so an unset value
	 * reads as 0.0, 0 or false and cannot be told apart from one explicitly set to those values.
	 */
	private double paymentSum;
	private int providerError;
	private boolean first;
	/**
	 * The category of events
	 */
	private Integer category = null;
	/**
	 * The action performed within category
	 */
	private Integer action = null;

	/**
	 * Page ID
	 */
	private String pageId = null;

	/**
	 * The readable label to help with page identity
	 */
	private String pageLabel = null;

	/**
	 * Page Type to help with page identity
	 */
	private String pageType = null;

	/**
	 * Page Subtype to help with page identity
	 */
	private String pageSubType = null;

	/**
	 * The tab index
	 */
	private String tabIndex = null;

	/**
	 * The tab ID
	 */
	private String tabId = null;

	/**
	 * The entity's type description to analyse which sort of entity is used
	 */
	private String schemeType = null;

	/**
	 * Key meta-info
	 */
	private String data = null;

	/**
	 * The unique id of social record
	 */
	private String socialId = null;

	/**
	 * The type of social provider
	 */
	private Integer socialProviderType = null;

	/**
	 * The type of activity within social channel
	 */
	private Integer socialActivityType = null;

	/**
	 * The status of social activity
	 */
	private Integer status = null;

	/**
	 * The unique push message id
	 */
	private String pushMessageId = null;

	/**
	 * The url of the event
	 */
	private String url = null;

	/**
	 * The value which describe element within grid or slider
	 */
	private String slotType = null;

	/**
	 * The value which describe card id
	 */
	private String cardId = null;

	/**
	 * The value which describe element position within grid
	 */
	private Integer slotIndex = null;

	/**
	 * The value which describe element count on page
	 */
	private Integer slotsCount = null;

	/**
	 * The value which describe card load time
	 */
	private Long loadingTime = null;

	/**
	 * The value which describe term of content within search page
	 */
	private String term = null;

	/**
	 * The value which describe metadata of content within search page
	 */
	private String additionalData = null;

	/**
	 * Current position of gallery on screen
	 */
	private Integer galleryIndex = null;

	/**
	 * Number of images in gallery
	 */
	private Integer galleryCount = null;

	/**
	 * The push message referrer type
	 */
	private Integer pushMessageReferrerType = null;

	private String couponId = null;
	
	private String serviceId = null;
	
	private String personnelId = null;
	
	/**
	 * Cart id
	 */
	private String cartId;


	/**
	 * Indicate is dispatch must be immediate or later
	 */
	private boolean immediateDispatch = false;

	/**
	 * Session id
	 */
	private String sessionId;

	/**
	 * Payment type
	 */
	private Integer paymentType;

	private String catalogId = null;
	private String itemId = null;

	/**
	 * Provider type
	 */
	private Integer providerType;

	/**
	 * Provider Id
	 */
	private String providerId;

	/**
	 * type of list on catalog page
	 */
	private boolean list = false;

	/**
	 * type of view on catalog item page
	 */
	private Integer type = null;

	/**
	 * type of form element
	 */
	private Integer formType;

	/**
	 * id of form element
	 */
	private String formId;

	private String id;

	/**
	 * item type of element
	 */
	private String itemType;

	/**
	 * data of link presence
	 */
	private String link;

	/**
	 * data of selection event
	 */
	private boolean isDataSelected = false;

	/**
	 * target url of event
	 */
	private String targetUrl = null;

	/**
	 * id of prev item in catalog
	 */
	private String prevItemId = null;

	/**
	 * flip error type
	 */
	private Integer flipError = null;

	private boolean empty;

	/**
	 * Defaults to -1 rather than 0, so a record built without calling origin() can be told apart
	 * from one whose origin was set to 0.
	 */
	private int origin = -1;
	
	private String locationId=null;
	private Integer originModuleType = null;
	
	private String originId = null;
	private Integer originType = null;
	
	private String listId = null;
	private Integer listType = null;
	
	/**
	 * Private so that instances can only be made through Builder, which is the sole way to fill
	 * the fields.
	 */
	private AnalyticsBuilderObject() {}

	/**
	 * Get loading time
	 * 
	 * @return loading time
	 */
	public Long getLoadingTime()
	{
		return loadingTime;
	}

	/**
	 * Get url
	 * 
	 * @return url
	 */
	public String getUrl()
	{
		return url;
	}

	public String getPushMessageId()
	{
		return pushMessageId;
	}

	public Integer getStatus()
	{
		return status;
	}

	public Integer getFlipError()
	{
		return flipError;
	}
	
	public String getCardToken()
	{
		return cardToken;
	}
	
	public Integer getSocialActivityType()
	{
		return socialActivityType;
	}

	public Integer getSocialProviderType()
	{
		return socialProviderType;
	}

	public String getSocialId()
	{
		return socialId;
	}

	public String getSchemeType()
	{
		return schemeType;
	}

	public String getData()
	{
		return data;
	}

	public String getTabId()
	{
		return tabId;
	}

	public String getTabIndex()
	{
		return tabIndex;
	}

	public String getPageType()
	{
		return pageType;
	}

	public String getPageSubType()
	{
		return pageSubType;
	}

	public String getPageLabel()
	{
		return pageLabel;
	}

	public String getPageId()
	{
		return pageId;
	}

	public Integer getAction()
	{
		return action;
	}

	public Integer getCategory()
	{
		return category;
	}

	public Integer getSlotIndex()
	{
		return slotIndex;
	}

	public Integer getSlotsCount()
	{
		return slotsCount;
	}

	public String getCardId()
	{
		return cardId;
	}

	public String getSlotType()
	{
		return slotType;
	}

	public String getTerm()
	{
		return term;
	}

	public String getAdditionalData()
	{
		return additionalData;
	}

	public String getCouponId()
	{
		return couponId;
	}

	/**
	 * Get current position of gallery on screen
	 * 
	 * @return position in gallery
	 */
	public Integer getGalleryIndex()
	{
		return galleryIndex;
	}

	/**
	 * Get number of images in gallery
	 * 
	 * @return number of images
	 */
	public Integer getGalleryCount()
	{
		return galleryCount;
	}

	/**
	 * Get is dispatch should be immediate.
	 * 
	 * @return true if dispatch should be immediate
	 */
	public boolean shouldDispatch()
	{
		// False unless the builder set it. AnalyticsImpl calls a provider's dispatch() only when
		// this is true and that provider accepted the record.
		return immediateDispatch;
	}

	/*-
	 * Get payment type
	 */
	public Integer getPaymentType()
	{
		return paymentType;
	}

	/*-
	 * Get catalog item id
	 */
	public String getItemId()
	{
		return itemId;
	}

	public String getFormId()
	{
		return formId;
	}

	public Integer getFormType()
	{
		return formType;
	}

	public Integer getProviderType()
	{
		return providerType;
	}
	
	public Integer getAppointmentInteractionType() {
		return appointmentInteractionType;
	}
	
	public String getProviderId()
	{
		return providerId;
	}

	public String getId()
	{
		return id;
	}

	public boolean isList()
	{
		return list;
	}

	public Integer getType()
	{
		return type;
	}

	public String getItemType()
	{
		return itemType;
	}

	public String getLink()
	{
		return link;
	}

	public boolean getIsDataSelected()
	{
		return isDataSelected;
	}

	public Integer getPushMessageReferrerType()
	{
		return pushMessageReferrerType;
	}

	public String getTargetUrl()
	{
		return targetUrl;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getProviderError()
	{
		return providerError;
	}

	public double getPaymentSum()
	{
		return paymentSum;
	}

	public boolean isFirst()
	{
		return first;
	}

	public String getCartId()
	{
		return cartId;
	}

	public String getCatalogId()
	{
		return catalogId;
	}

	public String getPrevItemId()
	{
		return prevItemId;
	}

	/**
	 * Returns only the flag set through Builder.empty(). It is not derived from whether any other
	 * field holds data.
	 */
	public boolean isEmpty()
	{
		return empty;
	}
	
	/**
	 * Reads -1 when origin() was never called on the builder.
	 */
	public int getOrigin() {
		return origin;
	}
	
	public String getPersonnelId() {
		return personnelId;
	}
	
	public String getLocationId() {
		return locationId;
	}
	
	public String getServiceId() {
		return serviceId;
	}
	
	public Integer getOriginModuleType() {
		return originModuleType;
	}
	
	public String getOriginId() {
		return originId;
	}
	
	public Integer getOriginType() {
		return originType;
	}
	
	public String getListId() {
		return listId;
	}
	
	public Integer getListType() {
		return listType;
	}
	
	public Integer getCodeType() {
		return codeType;
	}
	
	public Integer getCodeLocation() {
		return codeLocation;
	}

	public Integer getPrizeInteractionType() {
		return prizeInteractionType;
	}
	
	public Integer getPrizeInteractionLocation() {
		return prizeInteractionLocation;
	}

	/**
	 * The builder class which create new instance of {@link AnalyticsBuilderObject}
	 * 
	 */
	public static class Builder
	{
		/**
		 * The builder writes straight into this one object, so every setter mutates the object
		 * that build() hands out.
		 */
		private AnalyticsBuilderObject instance = null;

		public Builder()
		{
			// Each Builder owns exactly one instance, so a new Builder is needed per record.
			instance = new AnalyticsBuilderObject();
		}

		/**
		 * Set category
		 * 
		 * @param category
		 *            Field category
		 * @return instance reference of AnalyticsBuilderObject Builder
		 */
		public Builder category(Integer category)
		{
			// Setters store their argument as is. Passing null clears a value set earlier, and
			// calling a setter twice keeps the last value.
			instance.category = category;
			return this;
		}

		public Builder action(Integer action)
		{
			instance.action = action;
			return this;
		}

		public Builder appointmentInteractionType(Integer interactionType)
		{
			instance.appointmentInteractionType = interactionType;
			return this;
		}

		public Builder codeType(Integer codeType)
		{
			instance.codeType = codeType;
			return this;
		}

		public Builder codeLocation(Integer codeLocation)
		{
			instance.codeLocation = codeLocation;
			return this;
		}

		public Builder prizeInteractionType(Integer prizeInteractionType)
		{
			instance.prizeInteractionType = prizeInteractionType;
			return this;
		}

		public Builder prizeInteractionLocation(Integer prizeInteractionLocation)
		{
			instance.prizeInteractionLocation = prizeInteractionLocation;
			return this;
		}
		
		public Builder pageId(String pageId)
		{
			instance.pageId = pageId;
			return this;
		}

		public Builder pageLabel(String pageLabel)
		{
			instance.pageLabel = pageLabel;
			return this;
		}

		public Builder pageType(String pageType)
		{
			instance.pageType = pageType;
			return this;
		}

		public Builder pageSubType(String pageSubType)
		{
			instance.pageSubType = pageSubType;
			return this;
		}

		public Builder tabIndex(String tabIndex)
		{
			instance.tabIndex = tabIndex;
			return this;
		}

		public Builder tabId(String tabId)
		{
			instance.tabId = tabId;
			return this;
		}

		public Builder schemeType(String schemeType)
		{
			instance.schemeType = schemeType;
			return this;
		}

		public Builder data(String data)
		{
			instance.data = data;
			return this;
		}

		public Builder socialId(String socialId)
		{
			instance.socialId = socialId;
			return this;
		}

		public Builder socialProviderType(Integer socialProviderType)
		{
			instance.socialProviderType = socialProviderType;
			return this;
		}

		public Builder socialActivityType(Integer socialActivityType)
		{
			instance.socialActivityType = socialActivityType;
			return this;
		}

		public Builder status(Integer status)
		{
			instance.status = status;
			return this;
		}
		
		public Builder flipError(Integer flipError)
		{
			instance.flipError = flipError;
			return this;
		}

		public Builder pushMessageId(String pushMessageId)
		{
			instance.pushMessageId = pushMessageId;
			return this;
		}

		public Builder url(String url)
		{
			instance.url = url;
			return this;
		}

		public Builder slotIndex(Integer slotIndex)
		{
			instance.slotIndex = slotIndex;
			return this;
		}

		public Builder slotsCount(Integer slotsCount)
		{
			instance.slotsCount = slotsCount;
			return this;
		}

		public Builder slotType(String slotType)
		{
			instance.slotType = slotType;
			return this;
		}

		public Builder cardId(String cardId)
		{
			instance.cardId = cardId;
			return this;
		}

		public Builder loadingTime(Long loadingTime)
		{
			instance.loadingTime = loadingTime;
			return this;
		}

		public Builder term(String term)
		{
			instance.term = term;
			return this;
		}

		public Builder additionalData(String additionalData)
		{
			instance.additionalData = additionalData;
			return this;
		}

		public Builder couponId(String couponId)
		{
			instance.couponId = couponId;
			return this;
		}

		/**
		 * Set current position of gallery on screen
		 * 
		 * @param index
		 *            position in gallery
		 * @return instance reference of AnalyticsBuilderObject Builder
		 */
		public Builder galleryIndex(Integer index)
		{
			instance.galleryIndex = index;
			return this;
		}

		/**
		 * Set number of images in gallery
		 * 
		 * @param count
		 *            number of images
		 * @return instance reference of AnalyticsBuilderObject Builder
		 */
		public Builder galleryCount(Integer count)
		{
			instance.galleryCount = count;
			return this;
		}

		/*-
		 * Set analytics should send immediate.
		 * @param immediateDispatch true if dispatch should be immediate
		 * @return instance reference of AnalyticsBuilderObject Builder
		 */
		public Builder shouldDispatchImmediate(boolean immediateDispatch)
		{
			// Only when this is true does AnalyticsImpl ask providers to dispatch after
			// processing. With the default false, adding the record never triggers dispatch().
			instance.immediateDispatch = immediateDispatch;
			return this;
		}

		public Builder paymentType(Integer paymentType)
		{
			instance.paymentType = paymentType;
			return this;
		}

		public Builder itemId(String itemId)
		{
			instance.itemId = itemId;
			return this;
		}

		public Builder formId(String formId)
		{
			instance.formId = formId;
			return this;
		}

		public Builder formType(Integer formType)
		{
			instance.formType = formType;
			return this;
		}

		public Builder providerType(Integer providerType)
		{
			instance.providerType = providerType;
			return this;
		}

		public Builder providerId(String providerId)
		{
			instance.providerId = providerId;
			return this;
		}

		public Builder list(boolean list)
		{
			instance.list = list;
			return this;
		}

		public Builder id(String id)
		{
			instance.id = id;
			return this;
		}

		public Builder type(Integer type)
		{
			instance.type = type;
			return this;
		}

		public Builder itemType(String itemType)
		{
			instance.itemType = itemType;
			return this;
		}

		public Builder link(String link)
		{
			instance.link = link;
			return this;
		}

		public Builder isDataSelected(boolean isDataSelected)
		{
			instance.isDataSelected = isDataSelected;
			return this;
		}

		public Builder targetUrl(String targetUrl)
		{
			instance.targetUrl = targetUrl;
			return this;
		}

		public Builder catalogId(String catalogId)
		{
			instance.catalogId = catalogId;
			return this;
		}

		public Builder prevItemId(String prevItemId)
		{
			instance.prevItemId = prevItemId;
			return this;
		}

		public Builder pushMessageReferrerType(Integer pushMessageReferrerType)
		{
			instance.pushMessageReferrerType = pushMessageReferrerType;
			return this;
		}

		public Builder cartId(String cartId)
		{
			instance.cartId = cartId;
			return this;
		}

		public Builder sessionId(String sessionId)
		{
			instance.sessionId = sessionId;
			return this;
		}

		public Builder first(boolean first)
		{
			instance.first = first;
			return this;
		}

		/**
		 * Sets the flag read by isEmpty(). Nothing checks it against the other fields.
		 */
		public Builder empty(boolean empty)
		{
			instance.empty = empty;
			return this;
		}
		
		/**
		 * Overrides the -1 default. Any int is accepted, including -1 itself, which then looks the
		 * same as unset.
		 */
		public Builder origin(int origin)
		{
			instance.origin = origin;
			return this;
		}

		public Builder providerError(int providerError)
		{
			instance.providerError = providerError;
			return this;
		}

		public Builder paymentSum(double paymentSum)
		{
			instance.paymentSum = paymentSum;
			return this;
		}

		/**
		 * Returns the builder's own instance, not a copy. Calling build() twice yields the same
		 * object, and setters called after build() change a record already handed out.
		 */
		public AnalyticsBuilderObject build()
		{
			return instance;
		}

		public Builder cardToken(String token) {
			instance.cardToken = token;
			return this;
		}
		
		public Builder locationId(String locationId) {
			instance.locationId = locationId;
			return this;
		}
		
		public Builder serviceId(String serviceId) {
			instance.serviceId = serviceId;
			return this;
		}
		
		public Builder personnelId(String personnelId) {
			instance.personnelId = personnelId;
			return this;
		}
		
		public Builder originType(Integer originType) {
			instance.originType = originType;
			return this;
		}
		
		public Builder originModuleType(Integer originModuleType) {
			instance.originModuleType = originModuleType;
			return this;
		}
		
		public Builder originId(String originId) {
			instance.originId = originId;
			return this;
		}
		
		public Builder listId(String listId) {
			instance.listId = listId;
			return this;
		}
		
		public Builder listType(Integer listType) {
			instance.listType = listType;
			return this;
		}
	}
}
