/*
 * Defines a fixed catalogue of analytics events, each tying a screen category, an action tag, an
 * outcome label and a human-readable description. getInfo turns one constant into a Google
 * Analytics event hit map, sending the category and label through their nested enums' tag strings.
 * The description is never sent and appears only in toString. Adding an event means adding one
 * constant here and passing its getInfo map to whatever sends hits.
 */
package ru.rennezo.beat24.analytics;

import android.support.annotation.NonNull;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

@SuppressWarnings("unused")
public enum Events {
    /**
     * Constants are grouped by category. The first argument decides the category tag in the sent
     * hit, so moving a constant to another group changes how it is reported.
     */
    MAIN_MENU_BUTTON(Categories.MAIN_SCREEN, "menu_Glavnoe", Labels.CLICK, "Нажатие на иконку меню"),
    MAIN_AFFAIRS_TAB(Categories.MAIN_SCREEN, "menu_Dela", Labels.CLICK, "Нажатие на Дела"),
    MAIN_CASH_FLOW_TAB(Categories.MAIN_SCREEN, "menu_Den_potok", Labels.CLICK, "Нажатие на Денежный поток"),
    MAIN_LOGO(Categories.MAIN_SCREEN, "menu_Logo", Labels.CLICK, "Нажатие на лого"),
    MAIN_FAB(Categories.MAIN_SCREEN, "menu_Plus", Labels.CLICK, "Нажатие на “+”"),

    /**
     * For MAIN_FAB, getInfo yields category "menu", action "menu_Plus", label "click".
     */
    PLUS_PHOTO(Categories.PLUS_MENU, "Foto_platega", Labels.CLICK, "Нажатие на фото платежки"),
    PLUS_REQUISITES(Categories.PLUS_MENU, "New_plateg_rekviz", Labels.CLICK, "Нажатие на новый платеж по реквизитам"),
    PLUS_REPEAT(Categories.PLUS_MENU, "Retern_plateg", Labels.CLICK, "Нажатие на повторение платежа"),
    PLUS_ASK(Categories.PLUS_MENU, "New_Zadacha", Labels.CLICK, "Нажатие на Новая задача или вопрос"),
    PLUS_CLOSE(Categories.PLUS_MENU, "Pustoe_mesto", Labels.CLICK, "Нажатие на пустое место"),

    NAV_MENU_PROFILE_PHOTO(Categories.NAV_MENU, "Foto_profilya", Labels.CLICK, "Нажатие на фотографию"),
    NAV_MENU_PROFILE_NAME(Categories.NAV_MENU, "Name_profilya", Labels.CLICK, "Нажатие на Имя"),
    NAV_MENU_CHAT(Categories.NAV_MENU, "Zadachi_voprosi", Labels.CLICK, "Нажатие на Задачи и вопросы"),
    NAV_MENU_ACCOUNTS(Categories.NAV_MENU, "Scheta", Labels.CLICK, "Нажатие на счета"),
    NAV_MENU_PAYMENTS(Categories.NAV_MENU, "Plategi", Labels.CLICK, "Нажатие на платежи"),
    NAV_MENU_TARIFF(Categories.NAV_MENU, "My_tarif", Labels.CLICK, "Нажатие на Мой тариф"),
    NAV_MENU_ATM(Categories.NAV_MENU, "Bankomati", Labels.CLICK, "Нажатие на Банкоматы"),
    NAV_MENU_EXIT(Categories.NAV_MENU, "Exit", Labels.CLICK, "Нажатие на Выход"),

    /**
     * NEW_PAYMENT_BACK and NEW_PAYMENT_FORM_BACK share the action "Vozvrat". Their hits differ
     * only because PAYMENT_CREATE and PAYMENT_CREATE_FORM carry different category tags.
     */
    NEW_PAYMENT_PHOTO(Categories.PAYMENT_CREATE, "Sdelat_Foto_platega", Labels.CLICK, "Нажатие на Сделать фото платежки"),
    NEW_PAYMENT_GALLERY(Categories.PAYMENT_CREATE, "Foto_v_galeree", Labels.CLICK, "Нажатие на Выбрать в галерее"),
    NEW_PAYMENT_BACK(Categories.PAYMENT_CREATE, "Vozvrat", Labels.CLICK, "Нажатие на Новый платеж"),

    /**
     * Form fields come in CORRECT/ERROR pairs that share a base action. The label tag and the
     * action text both separate the valid outcome from the invalid one.
     */
    NEW_PAYMENT_FORM_PAYMENT_CONTRACTOR(Categories.PAYMENT_CREATE_FORM, "Plateg_Kontragentu", Labels.LIST, "Выбранный Платеж контрагенту"),
    NEW_PAYMENT_FORM_PAYMENT_TAX(Categories.PAYMENT_CREATE_FORM, "Nal_Budg_plateg", Labels.LIST, "Выбранный Налоговый/Бюджетный платеж"),
    NEW_PAYMENT_FORM_CORR_RECIPIENT(Categories.PAYMENT_CREATE_FORM, "Poluchatel", Labels.CORRECT, "Корректно-заполненное поле Получатель"),
    NEW_PAYMENT_FORM_ERR_RECIPIENT(Categories.PAYMENT_CREATE_FORM, "Error_Poluchatel", Labels.ERROR, "Некорректно-заполненное поле Получатель"),
    NEW_PAYMENT_FORM_CORR_INN(Categories.PAYMENT_CREATE_FORM, "INN", Labels.CORRECT, "Корректно-введенный ИНН"),
    NEW_PAYMENT_FORM_ERR_INN(Categories.PAYMENT_CREATE_FORM, "Error_INN", Labels.ERROR, "Некорректно-введенный ИНН"),
    NEW_PAYMENT_FORM_CORR_KPP(Categories.PAYMENT_CREATE_FORM, "KPP", Labels.CORRECT, "Корректно-введенный КПП"),
    NEW_PAYMENT_FORM_ERR_KPP(Categories.PAYMENT_CREATE_FORM, "error_KPP", Labels.ERROR, "Некорректно-введенный КПП"),
    NEW_PAYMENT_FORM_CORR_ACCOUNT(Categories.PAYMENT_CREATE_FORM, "Schet_poluchat", Labels.CORRECT, "Корректно-введенный Счет получателя"),
    NEW_PAYMENT_FORM_ERR_ACCOUNT(Categories.PAYMENT_CREATE_FORM, "Error_Schet_polucht", Labels.ERROR, "Некорректно-введенный Счет получателя"),
    NEW_PAYMENT_FORM_CORR_BIK(Categories.PAYMENT_CREATE_FORM, "BIK", Labels.CORRECT, "Корректно-введенный БИК"),
    NEW_PAYMENT_FORM_ERR_BIK(Categories.PAYMENT_CREATE_FORM, "error_BIK", Labels.ERROR, "Некорректно-введенный БИК"),
    NEW_PAYMENT_FORM_CORR_KBK(Categories.PAYMENT_CREATE_FORM, "KBK", Labels.CORRECT, "Корректно-введенный КБК"),
    NEW_PAYMENT_FORM_ERR_KBK(Categories.PAYMENT_CREATE_FORM, "error_KBK", Labels.ERROR, "Некорректно-введенный КБК"),
    NEW_PAYMENT_FORM_CORR_OKTMO(Categories.PAYMENT_CREATE_FORM, "OKTMO", Labels.CORRECT, "Корректно-введенный ОКТМО"),
    NEW_PAYMENT_FORM_ERR_OKTMO(Categories.PAYMENT_CREATE_FORM, "error_OKTMO", Labels.ERROR, "Некорректно-введенный OKTMO"),
    NEW_PAYMENT_FORM_ACCOUNT(Categories.PAYMENT_CREATE_FORM, "So_Scheta", Labels.CLICK, "Нажатие на Со счета"),
    NEW_PAYMENT_FORM_REASON(Categories.PAYMENT_CREATE_FORM, "Osnovaniye_platega", Labels.CLICK, "Нажатие Основание платежа"),
    NEW_PAYMENT_FORM_PURPOSE(Categories.PAYMENT_CREATE_FORM, "Naznach_platega", Labels.CLICK, "Нажатие назначение платежа"),
    NEW_PAYMENT_FORM_CORR_SUM(Categories.PAYMENT_CREATE_FORM, "Summa", Labels.CORRECT, "Корректно-введенная сумма"),
    NEW_PAYMENT_FORM_ERR_SUM(Categories.PAYMENT_CREATE_FORM, "error_Summa", Labels.ERROR, "Некорректно-введенная сумма"),
    NEW_PAYMENT_FORM_NEXT(Categories.PAYMENT_CREATE_FORM, "Submit_Plateg_rekviz", Labels.CLICK, "Нажатие на активную кнопку Далее"),
    NEW_PAYMENT_FORM_BACK(Categories.PAYMENT_CREATE_FORM, "Vozvrat", Labels.CLICK, "Нажатие на Новый платеж"),

    /**
     * The description string is not part of the getInfo map, so these constants send the same
     * kinds of hit as the others.
     */
    PAYMENT_REPEAT_SEARCH(Categories.PAYMENT_REPEAT, "Poisk", Labels.CLICK, ""),
    PAYMENT_REPEAT_ITEM_SELECT(Categories.PAYMENT_REPEAT, "Vibor_Platega_povtora", Labels.CLICK, ""),
    PAYMENT_REPEAT_CONFIRM(Categories.PAYMENT_REPEAT, "Submit_Povtor_Platega", Labels.CLICK, ""),
    PAYMENT_REPEAT_OPEN(Categories.PAYMENT_REPEAT, "Povtorit_plateg", Labels.CLICK, ""),
    PAYMENT_REPEAT_BACK(Categories.PAYMENT_REPEAT, "Vozvrat", Labels.CLICK, ""),

    CHAT_FOCUS_INPUT(Categories.CHAT, "Vvod_Text", Labels.CLICK, "Нажатие на поле для ввода текста"),
    CHAT_CORR_FILE(Categories.CHAT, "Add_File", Labels.CORRECT, "Корректное добавление файла"),
    CHAT_ERR_FILE(Categories.CHAT, "error_Add_File", Labels.ERROR, "Некорректное добавление файла"),
    CHAT_SEND(Categories.CHAT, "Button_Send", Labels.CLICK, "Нажатие на значок отправки"),
    /**
     * CHAT_DIALOG_CLOSE and CHAT_THEMES_CLOSE have the same category, action and label. Their
     * getInfo maps are equal, and only the constant itself or toString tells them apart.
     */
    CHAT_DIALOG_CLOSE(Categories.CHAT, "Vozvrat", Labels.CLICK, "Нажатие на Задачи и вопросы"),
    CHAT_RATE_GOOD(Categories.CHAT, "GOOD_Rating", Labels.CLICK, "Нажатие на Улыбку"),
    CHAT_RATE_BAD(Categories.CHAT, "BAD_Rating", Labels.CLICK, "Нажатие на грустный смайл"),
    CHAT_REOPEN(Categories.CHAT, "Otmenit_zavershenie", Labels.CLICK, "Нажатие на Отменить"),
    CHAT_OPEN_THEME(Categories.CHAT, "Vibor_Zadachi_is_spiska", Labels.CLICK, "Нажатие на любую задачу"),
    CHAT_NEW_THEME(Categories.CHAT, "Znachok_new_zadacha", Labels.CLICK, "Нажатие на иконку постановки задачи"),
    CHAT_THEMES_CLOSE(Categories.CHAT, "Vozvrat", Labels.CLICK, "Нажатие на Задачи и вопросы"),

    ACCOUNTS_OPEN_ACCOUNT(Categories.ACCOUNTS, "Otkril_kartochku_scheta", Labels.CLICK, "Нажатие и выбор определенного счета"),
    ACCOUNTS_SEND_VIA_EMAIL(Categories.ACCOUNTS, "Schet_send_by_email", Labels.CLICK, "Нажатие на Отправить по почте"),
    ACCOUNTS_REQUISITES(Categories.ACCOUNTS, "Rekviziti_Scheta", Labels.CLICK, "Нажатие на Реквизиты счета"),
    ACCOUNTS_LAST_OPERATIONS(Categories.ACCOUNTS, "Poslednie_operacii", Labels.CLICK, "Нажатие на Последние операции"),
    ACCOUNTS_FAB(Categories.ACCOUNTS, "Scheta_Plus", Labels.CLICK, "Нажатие на Плюс"),
    ACCOUNTS_CLOSE(Categories.ACCOUNTS, "Vozvrat", Labels.CLICK, "Нажатие на Счета");


    /**
     * Nested enum whose tag, not its name, is what getInfo sends.
     */
    @NonNull
    public final Categories category;
    /**
     * Sent as-is as the hit's action, so equal strings under one category tag and label produce
     * equal hits.
     */
    @NonNull
    public final String action;

    /**
     * Sent through its tag, not its name.
     */
    @NonNull
    public final Labels label;

    /**
     * Local text only. It is used by toString and never reaches the analytics hit.
     */
    @NonNull
    public final String description;

    /**
     * Only stores the four values. Enum constants are built once, when the class initialises, so
     * these fields never change afterwards.
     */
    Events(@NonNull Categories category, @NonNull String action, @NonNull Labels label, @NonNull String description) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.description = description;
    }

    /**
     * Builds a fresh map on every call, so callers may keep or alter the result without affecting
     * later calls. The map holds the category tag, the action and the label tag.
     */
    public Map<String, String> getInfo() {
        // A new builder each time keeps calls independent, because no builder state is shared
        // between constants or threads.
        final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category.tag);
        builder.setAction(action);
        builder.setLabel(label.tag);
        // The resulting map is in the format the Analytics tracker's send method takes for an
        // event hit.
        return builder.build();
    }

    /**
     * Returns a four-line debug summary. Category and label print as enum constant names, not
     * tags: MAIN_FAB gives its description, then "category: MAIN_SCREEN", "label: CLICK", "action:
     * menu_Plus".
     */
    @Override
    public String toString() {
        return description + "\n" + "category: " + category + "\n" + "label: " + label + "\n" + "action: " + action;
    }

    /**
     * Maps each screen group to the category string sent in hits. Tags need not be unique.
     */
    public enum Categories {
        MAIN_SCREEN("menu"),
        /**
         * NAV_MENU uses the same tag as MAIN_SCREEN, so sent hits from both groups share the
         * category "menu" and differ only by action.
         */
        NAV_MENU("menu"),
        PLUS_MENU("menu_plus"),
        PAYMENT_CREATE("Plateg_create_foto"),
        PAYMENT_CREATE_FORM("Plateg_create_rekviz"),
        PAYMENT_REPEAT("Povtor_Platega"),
        CHAT("Zadacha"),
        ACCOUNTS("Scheta");

        /**
         * Package-private so that getInfo can read it without exposing a setter.
         */
        @NonNull
        final String tag;

        Categories(@NonNull String tag) {
            this.tag = tag;
        }
    }

    /**
     * Outcome kinds of an event. The tag is the label string placed in the hit.
     */
    public enum Labels {
        CLICK("click"),
        CORRECT("correct"),
        ERROR("error"),
        LIST("spisok");

        /**
         * Read by getInfo. CORRECT and ERROR tags are what separate valid from invalid form input
         * in the sent data.
         */
        @NonNull
        final String tag;

        Labels(@NonNull String tag) {
            this.tag = tag;
        }
    }
}
