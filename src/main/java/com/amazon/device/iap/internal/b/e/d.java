/*
 * Handles a successful result like c_2, but reads only "userId" from the data map. If util d.a
 * returns true for that value, a FAILED response with just the request id goes to d().a and false
 * is returned. Otherwise the UserData takes its marketplace from the static field b.a rather than
 * from the result. The user id is passed to d().a under "userId", then the SUCCESSFUL response
 * follows, and true is returned.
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

public final class d extends b
{
    private static final String TAG = d.class.getSimpleName();

    public d(final e_2 requestContext)
    {
        super(requestContext, "1.0");
    }

    @Override
    protected boolean a(final SuccessResult result)
    {
        e.a(TAG, "onSuccessInternal: result = " + result);
        final Map data = result.getData();
        e.a(TAG, "data: " + data);

        final String userId = (String) data.get("userId");

        final e_2 requestContext = b();
        if (com.amazon.device.iap.internal.util.d.a(userId))
        {
            requestContext.d().a(
                    new UserDataResponseBuilder().setRequestId(requestContext.c()).setRequestStatus(
                            UserDataResponse.RequestStatus.FAILED).build());
            return false;
        }

        final UserData userData = new UserDataBuilder().setUserId(userId).setMarketplace(b.a).build();
        final UserDataResponse productDataResponse = new UserDataResponseBuilder().setRequestId(
                requestContext.c())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(userData).build();

        requestContext.d().a("userId", userData.getUserId());

        requestContext.d().a(productDataResponse);

        return true;
    }
}
