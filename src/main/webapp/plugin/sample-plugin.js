// 动态下载的示例插件
window.samplePlugin = function () {
    return "sample plugin loaded";
};
