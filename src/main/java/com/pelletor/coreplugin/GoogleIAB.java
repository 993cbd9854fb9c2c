/*
 * Wraps Google Play Billing for a Unity game, reporting prices, purchases and errors to a named
 * Unity object through UnitySendMessage. Init must run first: it stores the verification key and
 * target object, builds the one shared BillingClient, reads the product ID lists from JSON and
 * calls InitBilling. After connecting, InitBilling queries the managed products; the details
 * listener caches the result, sends prices and replays owned purchases. PurchaseInappItem starts
 * the purchase flow from the cached details, reconnecting first if the client is not ready.
 * Verified purchases go to handlePurchase, which reports and consumes managed items.
 */
package com.pelletor.coreplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAB {
	/**
	 * Shared client, null until Init. Once it is set, later Init calls return without changing
	 * anything.
	 */
	static BillingClient billingClient;
	static LinkedList<String> managedProductIds;
	static LinkedList<String> subscriptionProductIds;
	/**
	 * Details from the latest successful query. launchPurchaseFlow looks products up here and does
	 * nothing while it is null.
	 */
	static List<ProductDetails> productDetailsList;

	static String targetObject = "GoogleIAB";
	/**
	 * Key passed to IabVerify.verifyPurchase together with each purchase's original JSON and
	 * signature.
	 */
	static String publicKey;
	static String appPayload;
	public static boolean isInit;

	private static Activity activity;

	public static final int REQUEST_CODE = 1001;

	static ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener() {
		@Override
		public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
			// A failed query is sent to Unity as Error with the numeric response code.
			if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				UnityPlayer.UnitySendMessage(targetObject, "Error", billingResult.getResponseCode() + "");
				return;
			}

			if(list == null) {
				Log.d("AndroidBilling", "상품 정보 없음");
				return;
			}

			Log.d("AndroidBilling", "인벤토리 상품 체크 성공");

			// Replaces the cache, then sends one SendPrice per known product in the form
			// "productId:currencyCode:formattedPrice", for example "item1:KRW:₩1,200".
			productDetailsList = list;

			for(ProductDetails productDetails : list) {
				if(productDetails == null)
					continue;

				String productId = productDetails.getProductId();

				// 1회성 상품 정보 전달
				if(managedProductIds != null && managedProductIds.contains(productId)) {

					String offerPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
					String currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

					UnityPlayer.UnitySendMessage(targetObject, "SendPrice", productId + ":" + currencyCode + ":" + offerPrice);
				}
				// 구독 상품 정보 전달
				else if(subscriptionProductIds != null && subscriptionProductIds.contains(productId)) {
					String offerPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
					String currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

					UnityPlayer.UnitySendMessage(targetObject, "SendPrice", productId + ":" + currencyCode + ":" + offerPrice);
				}
			}

			//이전 결제 상품 끝까지 처리
			billingClient.queryPurchasesAsync(
					QueryPurchasesParams.newBuilder()
						.setProductType(BillingClient.ProductType.INAPP)
						.build(),
						new PurchasesResponseListener() {
							@Override
							public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
								// Each owned in-app purchase still in the PURCHASED state is
								// verified and passed to handlePurchase, which consumes managed
								// products. A purchase that fails verification sends Error "4" and
								// the loop moves on to the next one.
								for(Purchase purchase : list) {
									// 아직 소비 되지 않은 상품 처리
									if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
										if (!IabVerify.verifyPurchase(publicKey,
												purchase.getOriginalJson(),
												purchase.getSignature())) {
											UnityPlayer.UnitySendMessage(targetObject, "Error", "4");
											continue;
										}
										GoogleIAB.handlePurchase(purchase);
									}
								}

								Log.d("AndroidBilling", "인벤토리 상품 처리 종료");
							}
						}
			);
		}
	};

	static PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> list) {
			// Each purchase in the list is verified in order. A failed check sends Error "4" and
			// returns, so purchases later in the same list are not handled in this call.
			if ((result.getResponseCode() == BillingClient.BillingResponseCode.OK)
					&& (list != null)) {
				for (Purchase purchase : list) {

					// 1. 인증요소 확인
					if (!IabVerify.verifyPurchase(publicKey,
							purchase.getOriginalJson(),
							purchase.getSignature())) {
						UnityPlayer.UnitySendMessage(targetObject, "Error", "4");
						return;
					}

					handlePurchase(purchase);
				}
			} else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
				// A user cancel and every other failure both reach Unity as Error with the numeric
				// response code.
				UnityPlayer.UnitySendMessage(targetObject, "Error", result.getResponseCode() + "");
			}
			else {
				// Handle any other error codes.
				UnityPlayer.UnitySendMessage(targetObject, "Error", result.getResponseCode() + "");
			}
		}
	};

	static ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
		@Override
		public void onConsumeResponse(@NonNull BillingResult result,@NonNull String purchaseToken) {
			// On success Unity receives the purchase token. It has already had the purchase JSON
			// through SendResult from handlePurchase.
			if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				UnityPlayer.UnitySendMessage(targetObject, "PurchaseCompletedManaged", purchaseToken);
			} else {
				UnityPlayer.UnitySendMessage(targetObject, "Error", result.getResponseCode() + "");
			}
		}
	};

	public static void Init(String _publicKey, String objectName, String _appPayload, String jsonStr) {
		// Only the first call configures billing; the arguments of later calls are ignored.
		if(billingClient != null)
		{
			return;
		}

		publicKey = _publicKey;
		targetObject = objectName;
		appPayload = _appPayload;

		activity = getActivity();

		billingClient = BillingClient.newBuilder(activity)
				.setListener(purchasesUpdatedListener)
				.enablePendingPurchases()
				.build();

		isInit = true;

		// If jsonStr is not valid JSON, the exception is printed and parseProductIds is not
		// called, so the ID lists are not built by this call.
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			parseProductIds(jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		InitBilling();
	}

	public static void InitBilling() {
		if(billingClient == null)
			return;

		// Setup completes asynchronously, and the rest of initialisation runs in the callback.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				Log.d("AndroidBilling", "BillingClient 초기화 완료");

				// 초기화 체크
				if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					UnityPlayer.UnitySendMessage(targetObject, "Error", String.valueOf(billingResult.getResponseCode()));
					return;
				}

				// 제품 정보요청
				List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
				for(String itemId : managedProductIds) {
					productList.add(
							QueryProductDetailsParams.Product.newBuilder()
								.setProductId(itemId)
								.setProductType(BillingClient.ProductType.INAPP)
								.build()
					);
				}

				QueryProductDetailsParams queryProductDetailsParams =
						QueryProductDetailsParams.newBuilder()
								.setProductList(productList)
								.build();

				// Query all product details objects asynchronously.
				billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsListener);

				// 초기화 응답
				UnityPlayer.UnitySendMessage(targetObject, "SendInitResult", "true");
			}

			@Override
			public void onBillingServiceDisconnected() {
				// A disconnect is only logged here. PurchaseInappItem reconnects when the client
				// is not ready.
				Log.d("AndroidBilling", "구글 결제 서버와 접속 끊어짐");
			}
		});
	}

	public static void PurchaseInappItem(String itemID) {
		// A ready client uses the details already cached by the initial query.
		if(billingClient.isReady()) {
			launchPurchaseFlow(itemID);
		} else {
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
					Log.d("AndroidBilling", "BillingClient 연결 완료");

					// 초기화 체크
					if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						UnityPlayer.UnitySendMessage(targetObject, "Error", String.valueOf(billingResult.getResponseCode()));
						return;
					}

					// 제품 정보요청
					List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
					for(String itemId : managedProductIds) {
						productList.add(
								QueryProductDetailsParams.Product.newBuilder()
										.setProductId(itemId)
										.setProductType(BillingClient.ProductType.INAPP)
										.build()
						);
					}

					QueryProductDetailsParams queryProductDetailsParams =
							QueryProductDetailsParams.newBuilder()
									.setProductList(productList)
									.build();

					// Query all product details objects asynchronously.
					billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult1, list) -> {
						if(billingResult1.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							UnityPlayer.UnitySendMessage(targetObject, "Error", String.valueOf(billingResult1.getResponseCode()));
							return;
						}

						if(list.isEmpty())
							return;

						productDetailsList = list;
						launchPurchaseFlow(itemID);
					});
				}

				@Override
				public void onBillingServiceDisconnected() {
					Log.d("AndroidBilling", "구글 결제 서버와 접속 끊어짐");
				}
			});
		}
	}

	/**
	 * Linear search with managed IDs checked first, so an ID present in both lists counts as
	 * managed. An unknown ID gives none.
	 */
	static PurchaseType getProductType(String sku) {
		// 제품 타입 확인

		// 1회성 상품
		if(managedProductIds != null) {
			for (String productId : managedProductIds) {
				if(productId.equals(sku))
					return PurchaseType.managed;
			}
		}

		// 구독 상품
		if(subscriptionProductIds != null) {
			for (String productId : subscriptionProductIds) {
				if(productId.equals(sku))
					return PurchaseType.subscription;
			}
		}

		return PurchaseType.none;
	}

	static void handlePurchase(Purchase purchase) {
		// Only the first product ID of the purchase decides its type.
		PurchaseType type = getProductType(purchase.getProducts().get(0));

		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			switch (type) {
				case managed:
					// 승인 내용 필요
					// 결제 완료 알림
					UnityPlayer.UnitySendMessage(targetObject, "SendResult", purchase.getOriginalJson());

					//소비여부 판단
					//상품 소비처리(복구를 안한다)
					ConsumeParams consumeParams = ConsumeParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();
					billingClient.consumeAsync(consumeParams, consumeListener);
					break;
				// Subscription and unknown product types send nothing from here.
				case subscription:
					break;
			}
		} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
			// Here you can confirm to the user that they've started the pending
			// purchase, and to complete it, they should follow instructions that
			// are given to them. You can also choose to remind the user in the
			// future to complete the purchase if you detect that it is still
			// pending.
		}
	}

	private static void launchPurchaseFlow(String id) {
		// Returns silently before Init or before any product details have been cached.
		if(!isInit || productDetailsList == null)
			return;

		// The billing flow is launched with the activity on its UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProductDetails productInfo = null;
				for (ProductDetails productDetails : productDetailsList) {
					if (productDetails.getProductId().equals(id)) {
						productInfo = productDetails;
						break;
					}
				}
				// An ID that is missing from the cached details starts no flow and sends nothing
				// to Unity.
				if (productInfo == null)
					return;

				List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

				productDetailsParamsList.add(
						BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(productInfo)
								.build()
				);

				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParamsList)
						.build();

				// Launch the billing flow
				BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
				// Only the launch is checked here. The purchase outcome arrives later in
				// purchasesUpdatedListener.
				if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					Log.d("AndroidBilling", "결제 Flow 진행 오류");
				}
				else
				{
					Log.d("AndroidBilling", "결제 Flow 시작");
				}
			}});
	}

	/**
	 * Rebuilds both lists on every call from JSON such as
	 * {"managedProducts":["a","b"],"subscription":["s"]}. A non-string entry is skipped. A missing
	 * "managedProducts" key leaves both lists empty, while a missing "subscription" key keeps the
	 * managed IDs already read.
	 */
	static void parseProductIds(JSONObject productsJson) {
		managedProductIds = new LinkedList<>();
		subscriptionProductIds = new LinkedList<>();

		try {
			JSONArray productArray = productsJson.getJSONArray("managedProducts");

			for(int i = 0; i < productArray.length(); i++) {
				try {
					managedProductIds.addLast(productArray.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			productArray = productsJson.getJSONArray("subscription");

			for(int i = 0; i < productArray.length(); i++) {
				try {
					subscriptionProductIds.addLast(productArray.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static Activity getActivity(){
		return UnityPlayer.currentActivity;
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
