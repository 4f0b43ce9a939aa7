/*
 * Lets a paging list show and hide its load-more progress indicator.
 */
package com.briralix.chris.concordian._interface;

public interface ILoadMoreAble {
    void showProgress();
    void hideProgress();
}
