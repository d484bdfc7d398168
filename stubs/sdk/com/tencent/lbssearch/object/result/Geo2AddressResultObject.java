// Stand-in for the Tencent LBS search SDK's Geo2AddressResultObject: the answer to a
// coordinates-to-address request, read through public fields (result.formatted_addresses.recommend).
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;

public class Geo2AddressResultObject extends BaseObject {
    public ReverseAddressResult result;

    public static class ReverseAddressResult {
        public FormattedAddresses formatted_addresses;
    }

    public static class FormattedAddresses {
        public String recommend;
    }
}
