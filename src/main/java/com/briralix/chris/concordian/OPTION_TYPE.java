/*
 * Enumerates nine option kinds, from nationality and country to gender and degree.
 */
package com.briralix.chris.concordian;

enum OPTION_TYPE
{
    Nationality1, Nationality2, HomeCountry, OfficeCountry, Religion, Language1, Language2, Gender, Degree

}
