// Stand-in for the ad SDK's marker interface of an in-app activity
package com.qq.e.base;

public interface IInApp {
}
