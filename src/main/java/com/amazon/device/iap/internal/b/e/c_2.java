/*
 * Turns the data map of a SuccessResult into a UserDataResponse for the request context returned
 * by b(). It reads "userId" and "marketplace". If util d.a returns true for either value, a FAILED
 * response carrying only the request id is passed to d().a and the method returns false. Otherwise
 * a SUCCESSFUL response wrapping a UserData with both values is built. The user id is passed to
 * d().a under the "userId" key before the response itself, and the method returns true.
 */
package com.amazon.device.iap.internal.b.e;

import com.amazon.device.iap.internal.b.e_2;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.internal.util.e;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.venezia.command.SuccessResult;

import java.util.Map;

public final class c_2 extends b
{
    private static final String TAG = c_2.class.getSimpleName();

    public c_2(final e_2 requestContext)
    {
        super(requestContext, "2.0");
    }

    @Override
    protected boolean a(final SuccessResult result)
    {
        e.a(TAG, "onResult: result = " + result);
        final Map data = result.getData();
        e.a(TAG, "data: " + data);

        // A missing key yields null here, and both casts expect String values, so any other value
        // type throws ClassCastException.
        final String userId = (String) data.get("userId");
        final String marketplace = (String) data.get("marketplace");

        final e_2 requestContext = b();
        if (com.amazon.device.iap.internal.util.d.a(userId) || com.amazon.device.iap.internal.util.d.a(marketplace))
        {
            requestContext.d().a(
                    new UserDataResponseBuilder().setRequestId(requestContext.c()).setRequestStatus(
                            UserDataResponse.RequestStatus.FAILED).build());
            return false;
        }

        final UserData userData = new UserDataBuilder().setUserId(userId).setMarketplace(marketplace).build();
        final UserDataResponse productDataResponse = new UserDataResponseBuilder().setRequestId(
                requestContext.c())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(userData).build();

        requestContext.d().a("userId", userData.getUserId());

        requestContext.d().a(productDataResponse);

        return true;
    }

}
