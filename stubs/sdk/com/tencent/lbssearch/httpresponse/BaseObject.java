// Stand-in for the Tencent LBS search SDK's BaseObject: the base of its result objects.
package com.tencent.lbssearch.httpresponse;

public class BaseObject {
}
